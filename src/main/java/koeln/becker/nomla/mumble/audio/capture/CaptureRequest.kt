package koeln.becker.nomla.mumble.audio.capture

import android.media.AudioDeviceInfo
import koeln.becker.nomla.mumble.audio.routing.AudioDeviceCategory

/**
 * One capture setup. Only audioSource and targetSampleRate are required; effects default to
 * AndroidAudioEffects() and echo cancellation to NONE.
 */
data class CaptureRequest(
    val audioSource: Int,
    val targetSampleRate: Int,
    val effects: AndroidAudioEffects = AndroidAudioEffects(),
    val echo: EchoCancellationMode = EchoCancellationMode.NONE,
    /** Optional preferred capture device; null when none was chosen. */
    val preferredDevice: AudioDeviceInfo? = null,
    /** The category of the active route, when known; null otherwise. */
    val route: AudioDeviceCategory? = null,
    /** Whether the voice-call source is used for echo cancellation; `false` by default. */
    val echoCancellationVoiceCallSource: Boolean = false,
)
