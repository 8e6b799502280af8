package koeln.becker.nomla.mumble.audio.capture

import koeln.becker.nomla.mumble.audio.routing.AudioDeviceCategory

/**
 * The pure source-selection rule for capture startup, testable without an
 * [android.media.AudioRecord].
 *
 * `MediaRecorder.AudioSource.VOICE_COMMUNICATION` is chosen when any Android
 * audio effect is enabled, or when echo cancellation is active and either the
 * capture is a voice-call source or the output route is Bluetooth. Otherwise
 * the requested source is used unchanged.
 */
object AudioSourcePolicy {
    /**
     * Whether the record must start in `AudioManager.MODE_IN_COMMUNICATION`:
     * true when any audio effect is enabled or echo cancellation is active.
     */
    fun needsCommunicationMode(
        effects: AndroidAudioEffects,
        echo: EchoCancellationMode,
    ): Boolean = effects.any || echo != EchoCancellationMode.NONE

    fun resolve(
        /** The requested audio source. */
        requested: Int,
        /** The enabled Android audio effects. */
        effects: AndroidAudioEffects,
        /** The echo cancellation mode. */
        echo: EchoCancellationMode,
        /** The current output route category. */
        route: AudioDeviceCategory?,
        /** Whether the capture is a voice-call source. */
        voiceCallSource: Boolean,
    ): Int {
        // Any enabled effect forces voice communication by itself. Echo cancellation does only
        // when the capture is a voice-call source or the output is Bluetooth. A null route counts
        // as not Bluetooth.
        val voiceComm =
            effects.any ||
                (
                    echo != EchoCancellationMode.NONE &&
                        (voiceCallSource || route == AudioDeviceCategory.BLUETOOTH)
                )
        return if (voiceComm) {
                // Silences the lint warning for constants newer than the minimum API level.
                @Suppress("InlinedApi")
                android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION
            } else {
                // Passed through as given and not validated.
                requested
            }
    }
}
