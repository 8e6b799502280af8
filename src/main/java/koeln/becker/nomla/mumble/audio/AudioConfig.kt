package koeln.becker.nomla.mumble.audio

import android.media.AudioManager
import koeln.becker.nomla.mumble.audio.capture.EchoCancellationMode
import koeln.becker.nomla.mumble.audio.routing.AudioDeviceCategory

/**
 * The configuration one [AudioHandler] runs with: the [settings] with what depends on the output
 * route resolved. Built by [koeln.becker.nomla.mumble.session.AudioSession] for every start.
 */
data class AudioConfig(
    val settings: AudioSettings,
    /** The echo canceller in use: the setting, or the [route]'s default when the setting is automatic. */
    val echoCancellation: EchoCancellationMode,
    /** The category of the output route, null while the platform has not decided it. */
    val route: AudioDeviceCategory? = null,
    /** The stream voice is played on: the call stream, which follows the communication device. */
    val playbackStream: Int = AudioManager.STREAM_VOICE_CALL,
) {
    /** Whether nothing is sent while somebody else is heard. */
    val halfDuplex: Boolean
        get() = settings.halfDuplex

    companion object {
        /** [settings] on [route]: an automatic echo canceller runs where the route's category wants one. */
        fun of(settings: AudioSettings, route: AudioDeviceCategory?): AudioConfig {
            // An undecided route is most likely the phone's own speaker or earpiece.
            val echoByDefault = route?.echoCancellationByDefault ?: true
            val echo = settings.echoCancellation
                ?: if (echoByDefault) EchoCancellationMode.WEBRTC else EchoCancellationMode.NONE
            return AudioConfig(settings, echo, route)
        }
    }
}
