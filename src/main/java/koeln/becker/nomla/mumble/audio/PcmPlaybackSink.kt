/*
 * A PCM playback sink; shutdown pauses, flushes, stops, then releases, in that order.
 */
package koeln.becker.nomla.mumble.audio

interface PcmPlaybackSink {
    fun write(buffer: ShortArray, length: Int): Int
    fun play()
    fun pause()
    fun stop()
    fun flush()
    fun release()
    fun shutdown() {
        pause()
        flush()
        stop()
        release()
    }
}
