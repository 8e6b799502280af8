package koeln.becker.nomla.chat

import android.content.Context
import koeln.becker.nomla.R
import koeln.becker.nomla.mumble.model.Message
import koeln.becker.nomla.mumble.model.UserState
import koeln.becker.nomla.mumble.protobuf.Mumble.PermissionDenied.DenyType
import koeln.becker.nomla.mumble.session.DisconnectReason
import koeln.becker.nomla.mumble.session.NomlaEvent
import koeln.becker.nomla.mumble.session.RejectType
import java.net.SocketTimeoutException

/** Turns what a session tells into texts for the user: chat notices, sender names, why it ended. */
class NoticeFormatter(private val context: Context) {

    /** Who sent [message]: the user's name, the server, or unknown. */
    fun senderName(message: Message): String =
        message.actorName ?: context.getString(if (message.actor == null) R.string.the_server else R.string.unknown)

    /** Why the session ended, with the server's reason when it gave one. */
    fun disconnectReason(reason: DisconnectReason): String = when (reason) {
        is DisconnectReason.Rejected -> withReason(rejectText(reason.type), reason.reason)
        is DisconnectReason.Kicked ->
            withReason(if (reason.banned) R.string.failure_banned else R.string.failure_kicked, reason.reason)
        is DisconnectReason.Network ->
            context.getString(if (reason.cause is SocketTimeoutException) R.string.failure_timeout else R.string.failure_unreachable)
        is DisconnectReason.Failed -> withReason(R.string.failure_generic, reason.message)
        is DisconnectReason.TlsUntrusted, is DisconnectReason.TlsCertificateChanged -> context.getString(R.string.failure_tls)
    }

    /** The chat line for an action of ours the server refused. */
    fun permissionDenied(event: NomlaEvent.PermissionDenied): String = when (event.type) {
        DenyType.ChannelName -> context.getString(R.string.deny_reason_channel_name)
        DenyType.TextTooLong -> context.getString(R.string.deny_reason_text_too_long)
        DenyType.TemporaryChannel -> context.getString(R.string.deny_reason_no_operation_temp)
        DenyType.MissingCertificate -> context.getString(R.string.deny_reason_no_certificate)
        DenyType.UserName -> context.getString(R.string.deny_reason_invalid_username)
        DenyType.ChannelFull -> context.getString(R.string.deny_reason_channel_full)
        DenyType.NestingLimit -> context.getString(R.string.deny_reason_channel_nesting)
        DenyType.ChannelCountLimit -> context.getString(R.string.deny_reason_channel_count)
        DenyType.ChannelListenerLimit -> context.getString(R.string.deny_reason_channel_listener_limit)
        DenyType.UserListenerLimit -> context.getString(R.string.deny_reason_user_listener_limit)
        else -> withReason(R.string.deny_reason_other, event.reason)
    }

    fun connected(serverName: String?): String = context.getString(R.string.chat_notify_connected, serverName.orEmpty())

    /** The chat line for the end of the session: a kick or ban of ours, or the disconnect. */
    fun disconnected(reason: DisconnectReason?): String = when {
        reason is DisconnectReason.Kicked -> context.getString(
            if (reason.banned) R.string.chat_notify_kick_ban_self else R.string.chat_notify_kick_self,
            reason.actor ?: context.getString(R.string.the_server),
            reason.reason,
        )
        reason != null -> disconnectReason(reason)
        else -> context.getString(R.string.chat_notify_disconnected)
    }

    fun joinedChannel(user: UserState): String = context.getString(R.string.chat_notify_user_joined_channel, user.name)

    fun leftChannel(user: UserState): String = context.getString(R.string.chat_notify_user_left_channel, user.name)

    /** The line for a change of the self mute or deafen of [user]; [self] tells whether it is ours. */
    fun muteChanged(user: UserState, self: Boolean): String = when {
        user.isSelfDeafened -> if (self) context.getString(R.string.chat_notify_now_muted_deafened)
        else context.getString(R.string.chat_notify_muted_deafened, user.name)
        user.isSelfMuted -> if (self) context.getString(R.string.chat_notify_now_muted)
        else context.getString(R.string.chat_notify_muted, user.name)
        else -> if (self) context.getString(R.string.chat_notify_now_unmuted)
        else context.getString(R.string.chat_notify_unmuted, user.name)
    }

    /** The line for [user] starting or stopping a recording; [self] tells whether it is us. */
    fun recordingChanged(user: UserState, self: Boolean): String = when {
        self -> context.getString(
            if (user.isRecording) R.string.chat_notify_self_recording_started else R.string.chat_notify_self_recording_stopped,
        )
        else -> context.getString(
            if (user.isRecording) R.string.chat_notify_user_recording_started else R.string.chat_notify_user_recording_stopped,
            user.name,
        )
    }

    private fun rejectText(type: RejectType): Int = when (type) {
        RejectType.WRONG_VERSION -> R.string.failure_version
        RejectType.INVALID_USERNAME -> R.string.failure_invalid_name
        RejectType.WRONG_USER_PASSWORD, RejectType.WRONG_SERVER_PASSWORD -> R.string.failure_wrong_password
        RejectType.USERNAME_IN_USE -> R.string.failure_name_taken
        RejectType.SERVER_FULL -> R.string.failure_server_full
        RejectType.NO_CERTIFICATE -> R.string.failure_certificate_required
        RejectType.AUTHENTICATOR_FAIL -> R.string.failure_certificate_rejected
        RejectType.NO_NEW_CONNECTIONS, RejectType.UNKNOWN -> R.string.failure_generic
    }

    /** The text of [text] followed by the [reason] when there is one. */
    private fun withReason(text: Int, reason: String?): String {
        val base = context.getString(text)
        return if (reason.isNullOrBlank()) base else base + "\n" + context.getString(R.string.hint_reason, reason)
    }
}
