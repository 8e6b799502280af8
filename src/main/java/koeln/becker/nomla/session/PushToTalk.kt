package koeln.becker.nomla.session

import koeln.becker.nomla.Settings
import koeln.becker.nomla.mumble.AudioControls
import koeln.becker.nomla.mumble.audio.TransmitMode

/**
 * The push-to-talk key (a hardware key, the hot corner): talks on the connected session while it
 * is held, or turns talking on and off when [Settings.isPushToTalkToggle]. Other transmit modes
 * ignore it.
 */
class PushToTalk(private val settings: Settings, private val sessions: SessionManager) {

    fun onKeyDown() {
        val audio = pushToTalkAudio() ?: return
        audio.isTalking = !settings.isPushToTalkToggle || !audio.isTalking
    }

    fun onKeyUp() {
        if (!settings.isPushToTalkToggle) pushToTalkAudio()?.isTalking = false
    }

    private fun pushToTalkAudio(): AudioControls? =
        sessions.connected?.audio?.takeIf { it.transmitMode == TransmitMode.PUSH_TO_TALK }
}
