package koeln.becker.nomla.mumble.audio.capture

/**
 * A mic-side processor applied to each capture frame.
 */
interface CapturePreprocessor {
    /**
     * Processes [frame] in place. Processors with a denoise stage return its
     * voice probability; others return null.
     */
    fun process(frame: ShortArray): Float?

    fun release()
}
