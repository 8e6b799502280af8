package koeln.becker.nomla.service.ipc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.session.SessionManager

/**
 * Lets other apps talk for us: the `koeln.becker.nomla.action.TALK` broadcast sets push-to-talk
 * on the connected session to its [EXTRA_TALKING], or turns it over without one. Ignored unless
 * [allowed] and in push-to-talk mode.
 */
class TalkBroadcastReceiver(
    private val sessions: SessionManager,
    private val allowed: () -> Boolean,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!allowed()) return
        val audio = sessions.connected?.audio?.takeIf { it.transmitMode == TransmitMode.PUSH_TO_TALK } ?: return
        audio.isTalking = intent.getBooleanExtra(EXTRA_TALKING, !audio.isTalking)
    }

    companion object {
        /** Whether to talk; a Boolean. */
        const val EXTRA_TALKING = "koeln.becker.nomla.extra.TALKING"
    }
}
