package koeln.becker.nomla.service

import android.view.KeyEvent

import koeln.becker.nomla.MediaButtonAction
import koeln.becker.nomla.Settings
import koeln.becker.nomla.mumble.audio.TransmitMode

/**
 * Claims the talk/mute keys headsets send and triggers the action set in Settings.
 */
class MediaKeyHandler(
    private val settings: Settings,
    private val target: MediaKeyTarget,
) {
    /** @return true when the key event is consumed. */
    fun onKeyEvent(event: KeyEvent): Boolean {
        // Other keys, or any key while disconnected, return false and pass through to other
        // handlers.
        val handled = event.keyCode in HANDLED_KEYS && target.isConnected
        val action = if (handled) settings.mediaButtonAction else MediaButtonAction.NONE
        if (action == MediaButtonAction.NONE) return false
        if (isFreshPress(event)) perform(action)
        // Every event of a handled key is consumed, including key-ups and repeats, though only the
        // fresh press acts.
        return true
    }

    // Act on the initial press only: key-up, repeats and canceled events are ignored.
    private fun isFreshPress(event: KeyEvent): Boolean =
        event.action == KeyEvent.ACTION_DOWN &&
            event.repeatCount == 0 &&
            event.flags and KeyEvent.FLAG_CANCELED == 0

    private fun perform(action: MediaButtonAction) {
        when (action) {
            MediaButtonAction.NONE -> {}
            MediaButtonAction.MUTE -> target.toggleSelfMute()
            MediaButtonAction.AUTO -> {
                if (target.transmitMode == TransmitMode.PUSH_TO_TALK) {
                    // In push-to-talk, each press flips talking on or off; holding the key is not
                    // needed.
                    target.isTalking = !target.isTalking
                } else {
                    target.toggleSelfMute()
                }
            }
        }
    }

    companion object {
        val HANDLED_KEYS =
            setOf(
                KeyEvent.KEYCODE_HEADSETHOOK,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE,
            )
    }
}
