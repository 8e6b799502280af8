package koeln.becker.nomla.session

import android.content.Context
import koeln.becker.nomla.R
import koeln.becker.nomla.mumble.model.ServerState

/** What the notification tells of our own user: the channel we are in and whether we mute or deafen. */
data class SelfSummary(
    val isSelfMuted: Boolean,
    val isSelfDeafened: Boolean,
    val channelName: String?,
) {
    /** The channel and the mute state; null when there is neither. */
    fun text(context: Context): String? {
        val status = when {
            isSelfMuted && isSelfDeafened -> context.getString(R.string.self_status_muted_deafened)
            isSelfDeafened -> context.getString(R.string.self_status_deafened)
            isSelfMuted -> context.getString(R.string.self_status_muted)
            else -> null
        }
        return when {
            channelName == null -> status
            status == null -> channelName
            else -> context.getString(R.string.channel_and_status, channelName, status)
        }
    }

    companion object {
        /** The summary of our own user in [state]; null while the server has not told us who we are. */
        fun of(state: ServerState?): SelfSummary? = state?.self?.let {
            SelfSummary(it.isSelfMuted, it.isSelfDeafened, state.selfChannel?.name)
        }
    }
}
