package koeln.becker.nomla.service

import koeln.becker.nomla.mumble.AudioControls
import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.session.SessionManager

/** The connected session of [sessions], as media keys act on it. */
class SessionMediaKeyTarget(private val sessions: SessionManager) : MediaKeyTarget {
    private val audio: AudioControls?
        get() = sessions.connected?.audio

    override val isConnected: Boolean
        get() = sessions.connected != null

    /** The media keys ask only while connected; [TransmitMode.CONTINUOUS] stands for no session. */
    override val transmitMode: TransmitMode
        get() = audio?.transmitMode ?: TransmitMode.CONTINUOUS

    override fun toggleSelfMute() {
        sessions.connected?.let(::toggleSelfMute)
    }

    override var isTalking: Boolean
        get() = audio?.isTalking == true
        set(value) {
            audio?.isTalking = value
        }

    override fun stopTalking() {
        isTalking = false
    }
}
