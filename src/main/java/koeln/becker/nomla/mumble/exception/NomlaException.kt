package koeln.becker.nomla.mumble.exception

import koeln.becker.nomla.mumble.protobuf.Mumble

/**
 * Why a connection ended, as the connection reports it. A server's [reject] or the [userRemove]
 * of our own session is kept, so the session can say who refused or removed it and why.
 */
class NomlaException(
    message: String?,
    cause: Throwable?,
    val reason: NomlaDisconnectReason,
) : Exception(message, cause) {

    /** The server refused the connection with this message. */
    var reject: Mumble.Reject? = null

    /** The server removed (kicked or banned) our own session with this message. */
    var userRemove: Mumble.UserRemove? = null

    constructor(reject: Mumble.Reject) : this(reject.reason, null, NomlaDisconnectReason.REJECT) {
        this.reject = reject
    }

    constructor(userRemove: Mumble.UserRemove) : this(userRemove.reason, null, NomlaDisconnectReason.USER_REMOVE) {
        this.userRemove = userRemove
    }

    enum class NomlaDisconnectReason {
        /** The network failed: the only reason a session reconnects after. */
        CONNECTION_ERROR,
        REJECT,
        USER_REMOVE,
        /** The server broke the protocol. */
        OTHER_ERROR,
    }
}
