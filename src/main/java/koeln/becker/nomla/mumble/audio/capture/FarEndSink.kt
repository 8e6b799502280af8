package koeln.becker.nomla.mumble.audio.capture

/**
 * Receives full frames of far-end (remote) audio for echo-cancellation analysis, as produced by
 * [FarEndFrameChunker].
 */
interface FarEndSink {
    /** Analyze one full far-end frame of render audio. */
    fun analyzeReverseStream(frame: ShortArray)
}
