package koeln.becker.nomla.mumble.audio.capture

/**
 * The microphone input mode for the transmit path: decides whether a mic frame counts as voice.
 */
interface InputMode {
    /**
     * Whether this mic frame should be **transmitted**.
     *
     * @param pcm the mono frame's PCM samples.
     * @param length how many leading [pcm] samples to use (the frame's true length).
     * @param vadProbability the speech probability (0..1) for this frame, or `null` when no detector
     *   result is available.
     */
    fun shouldTransmit(pcm: ShortArray, length: Int, vadProbability: Float?): Boolean
}
