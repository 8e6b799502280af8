package koeln.becker.nomla.mumble.audio.capture

/**
 * Buffers the far-end reference stream into fixed [frameSize]-sample frames and hands each complete frame
 * to [sink].
 *
 * Samples arrive in arbitrary chunk sizes; samples short of a full frame are carried over to the next
 * [push]. Not thread-safe.
 */
class FarEndFrameChunker(private val frameSize: Int, private val sink: FarEndSink) {
    /** Far-end samples awaiting enough to fill a frame. */
    private val pending = ShortArray(frameSize)
    private var filled = 0

    /** Buffer [length] far-end samples from [samples] and analyze every complete [frameSize] frame. */
    fun push(samples: ShortArray, length: Int) {
        var offset = 0
        // Clamping to the array size stops an oversized length from reading past the samples; a
        // zero or negative length does nothing.
        val end = minOf(length, samples.size)
        while (offset < end) {
            // Example: with frameSize 480, pushing 1000 samples emits two frames and carries 40.
            val take = minOf(frameSize - filled, end - offset)
            System.arraycopy(samples, offset, pending, filled, take)
            filled += take
            offset += take
            if (filled == frameSize) {
                // The same buffer is reused for every frame, so a sink that keeps it must copy it.
                sink.analyzeReverseStream(pending)
                filled = 0
            }
        }
    }
}
