package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.audio.capture.AndroidAudioEffects
import koeln.becker.nomla.mumble.audio.capture.EchoCancellationMode
import koeln.becker.nomla.mumble.audio.capture.NoiseSuppressionMode
import koeln.becker.nomla.mumble.audio.capture.RnnoisePreprocessor
import koeln.becker.nomla.mumble.audio.capture.VadConfig

/**
 * The audio preferences as one immutable value. Every field has a default, so `AudioSettings()`
 * is a working configuration; [koeln.becker.nomla.mumble.session.AudioSession.apply] applies a new
 * one to a live session.
 */
data class AudioSettings(
    /** How the microphone opens: on voice, while the talk button is held, or always. */
    val transmitMode: TransmitMode = TransmitMode.VOICE_ACTIVITY,
    /** The voice gate used in [TransmitMode.VOICE_ACTIVITY]. */
    val vad: VadConfig = VadConfig(),
    /** The rate the microphone is asked for; anything but 48 kHz is resampled to it. */
    val inputSampleRate: Int = DEFAULT_SAMPLE_RATE,
    /** The in-process noise suppressor. */
    val noiseSuppression: NoiseSuppressionMode = NoiseSuppressionMode.SPEEX,
    /** How far RNNoise may lower the signal, in dB; infinite lets it remove all it can. */
    val rnnoiseAttenuationLimitDb: Float = RnnoisePreprocessor.UNLIMITED,
    /**
     * Speex noise suppression, negative dB; one of
     * [koeln.becker.nomla.mumble.audio.capture.SpeexPreprocessor.SUPPORTED_NOISE_SUPPRESS_DB].
     */
    val speexNoiseSuppressDb: Int = DEFAULT_SPEEX_NOISE_SUPPRESS_DB,
    /** The echo canceller; null picks it from the output route (see [AudioConfig]). */
    val echoCancellation: EchoCancellationMode? = null,
    /** Whether nothing is sent while somebody else is heard. */
    val halfDuplex: Boolean = false,
    /** Gain applied to the microphone before any processing; 1 leaves it unchanged. */
    val amplitudeBoost: Float = 1f,
    /** The Android capture effects to attach. */
    val androidEffects: AndroidAudioEffects = AndroidAudioEffects(),
    /** Whether echo cancellation also captures from the voice-call source. */
    val echoCancellationVoiceCallSource: Boolean = false,
    /** Opus bitrate, bits per second, before it is fitted to the server's bandwidth. */
    val bitrate: Int = DEFAULT_BITRATE,
    /** 10 ms frames per voice packet: 1, 2, 4 or 6. */
    val framesPerPacket: Int = DEFAULT_FRAMES_PER_PACKET,
) {
    private companion object {
        const val DEFAULT_SAMPLE_RATE = 48_000
        const val DEFAULT_SPEEX_NOISE_SUPPRESS_DB = -30
        const val DEFAULT_BITRATE = 40_000
        const val DEFAULT_FRAMES_PER_PACKET = 2
    }
}
