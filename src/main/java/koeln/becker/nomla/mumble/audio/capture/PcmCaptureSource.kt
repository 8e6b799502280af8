package koeln.becker.nomla.mumble.audio.capture

import koeln.becker.nomla.mumble.diagnostics.CaptureDescription

/**
 * A source of mono PCM16 microphone frames, abstracted over the platform capture API.
 */
interface PcmCaptureSource {
    /** The audio session id of the underlying capture. */
    val audioSessionId: Int

    /** The sample rate this source actually captured at (the negotiated/device rate). */
    val sampleRate: Int

    /** Describe how this capture honours its requested source (see [CaptureDescription]). */
    fun describe(): CaptureDescription = CaptureDescription(sampleRate)

    /** Begin delivering frames. */
    fun start()

    /**
     * Fill [buffer] with PCM16 samples, reading up to [length] shorts.
     * @return the number of shorts read. A positive value is valid audio; negative is an error code.
     */
    fun read(buffer: ShortArray, length: Int): Int

    /**
     * Register a listener told when this source goes silent or recovers (`true` / `false`).
     */
    fun setSilenceListener(listener: (Boolean) -> Unit)

    /** Stop the capture. */
    fun stop()

    /** Release resources. */
    fun release()
}
