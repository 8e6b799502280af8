package koeln.becker.nomla.util

import android.content.Context
import koeln.becker.nomla.R
import koeln.becker.nomla.mumble.model.TalkState
import koeln.becker.nomla.mumble.model.UserState

/**
 * The mute or deafen state a user's icon shows. Deafened users are muted too, so deafened comes
 * first, and a user's own state before the server's.
 */
enum class UserStatus {
    SELF_DEAFENED,
    DEAFENED,
    SELF_MUTED,
    MUTED,
    SUPPRESSED,
    NONE;

    companion object {
        fun of(user: UserState): UserStatus = when {
            user.isSelfDeafened -> SELF_DEAFENED
            user.isDeafened -> DEAFENED
            user.isSelfMuted -> SELF_MUTED
            user.isMuted -> MUTED
            user.isSuppressed -> SUPPRESSED
            else -> NONE
        }
    }
}

/**
 * Maps a user's current [UserStatus] into the matching outline-circle drawable resource id.
 * For [UserStatus.NONE] the icon reflects whether the user is talking.
 */
fun stateIconRes(status: UserStatus, talkState: TalkState?): Int = when (status) {
    // Every status except NONE maps to a fixed icon, whatever the talk state. Keep these cases in
    // step with talkStateDescription so the icon and its spoken description match.
    UserStatus.SELF_DEAFENED -> R.drawable.outline_circle_deafened
    UserStatus.DEAFENED -> R.drawable.outline_circle_server_deafened
    UserStatus.SELF_MUTED -> R.drawable.outline_circle_muted
    UserStatus.MUTED -> R.drawable.outline_circle_server_muted
    UserStatus.SUPPRESSED -> R.drawable.outline_circle_suppressed
    UserStatus.NONE ->
        if (talkState.isTalking()) R.drawable.outline_circle_talking_on
        else R.drawable.outline_circle_talking_off
}

/**
 * Localized state description for accessibility. Returns null for [UserStatus.NONE]
 * without active talking.
 */
fun talkStateDescription(context: Context, status: UserStatus, talkState: TalkState?): String? =
    when (status) {
        UserStatus.SELF_DEAFENED -> context.getString(R.string.a11y_state_deafened)
        UserStatus.DEAFENED -> context.getString(R.string.a11y_state_server_deafened)
        UserStatus.SELF_MUTED -> context.getString(R.string.a11y_state_muted)
        UserStatus.MUTED -> context.getString(R.string.a11y_state_server_muted)
        UserStatus.SUPPRESSED -> context.getString(R.string.a11y_state_suppressed)
        UserStatus.NONE ->
            if (talkState.isTalking()) context.getString(R.string.a11y_state_talking) else null
    }

/**
 * A null talk state counts as not talking. Any state other than PASSIVE counts as talking.
 */
private fun TalkState?.isTalking() = this != null && this != TalkState.PASSIVE
