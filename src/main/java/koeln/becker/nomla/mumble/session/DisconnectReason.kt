package koeln.becker.nomla.mumble.session

import java.security.cert.X509Certificate
import koeln.becker.nomla.mumble.exception.NomlaException
import koeln.becker.nomla.mumble.protobuf.Mumble

/** Why a session ended, or why it is reconnecting. */
public sealed interface DisconnectReason {
    /** The server refused us. */
    public data class Rejected(val type: RejectType, val reason: String) : DisconnectReason

    /** The server removed us; [actor] is who did it, when known. */
    public data class Kicked(val reason: String, val actor: String?, val banned: Boolean) : DisconnectReason

    /** The network failed: the one reason a session reconnects after. */
    public data class Network(val message: String, val cause: Throwable?) : DisconnectReason

    public data class Failed(val message: String, val cause: Throwable?) : DisconnectReason

    /** The server's certificate is not trusted and no pin vouches for it. */
    public data class TlsUntrusted(val chain: List<X509Certificate>) : DisconnectReason

    /** The server's certificate differs from the one pinned for it. */
    public data class TlsCertificateChanged(val chain: List<X509Certificate>) : DisconnectReason
}

/**
 * Maps a session-killing [NomlaException] to the public [DisconnectReason]. [actorName] resolves a
 * kick's actor session to a user name (or null if unknown).
 *
 * A server reject becomes [DisconnectReason.Rejected], a user removal [DisconnectReason.Kicked], a
 * connection error [DisconnectReason.Network], and anything else [DisconnectReason.Failed].
 */
internal fun disconnectReasonOf(
    e: NomlaException,
    actorName: (Int) -> String?,
): DisconnectReason = when {
    // Branch order sets precedence: a reject wins over a user removal, and both win over the
    // disconnect reason.
    e.reject != null -> DisconnectReason.Rejected(rejectTypeOf(e.reject!!.type), e.reject!!.reason.orEmpty())

    e.userRemove != null ->
        e.userRemove!!.let {
            DisconnectReason.Kicked(
                reason = it.reason.orEmpty(),
                actor = if (it.hasActor()) actorName(it.actor) else null,
                banned = it.ban,
            )
        }

    // Only CONNECTION_ERROR counts as a network loss; every other reason falls through to Failed.
    e.reason == NomlaException.NomlaDisconnectReason.CONNECTION_ERROR ->
        DisconnectReason.Network(e.message.orEmpty(), e.cause)

    else -> DisconnectReason.Failed(e.message.orEmpty(), e.cause)
}

/** Maps a Mumble [Mumble.Reject.RejectType] to the public [RejectType]; null/None → UNKNOWN. */
private fun rejectTypeOf(type: Mumble.Reject.RejectType?): RejectType = when (type) {
    null, Mumble.Reject.RejectType.None -> RejectType.UNKNOWN
    Mumble.Reject.RejectType.WrongVersion -> RejectType.WRONG_VERSION
    Mumble.Reject.RejectType.InvalidUsername -> RejectType.INVALID_USERNAME
    Mumble.Reject.RejectType.WrongUserPW -> RejectType.WRONG_USER_PASSWORD
    Mumble.Reject.RejectType.WrongServerPW -> RejectType.WRONG_SERVER_PASSWORD
    Mumble.Reject.RejectType.UsernameInUse -> RejectType.USERNAME_IN_USE
    Mumble.Reject.RejectType.ServerFull -> RejectType.SERVER_FULL
    Mumble.Reject.RejectType.NoCertificate -> RejectType.NO_CERTIFICATE
    Mumble.Reject.RejectType.AuthenticatorFail -> RejectType.AUTHENTICATOR_FAIL
    Mumble.Reject.RejectType.NoNewConnections -> RejectType.NO_NEW_CONNECTIONS
}
