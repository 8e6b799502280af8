/*
 * Handle-based jitter buffer calls. init returns the handle. put queues packets with timestamp,
 * span and sequence, get takes them out by desired span, and tick advances the buffer's time.
 */
package koeln.becker.nomla.mumble.audio.native_

interface SpeexJitterApi {
    fun init(stepSize: Int): Long
    fun destroy(handle: Long)
    fun put(handle: Long, data: ByteArray?, len: Int, timestamp: Int, span: Int, sequence: Int, userData: Int)
    fun get(handle: Long, out: ByteArray, desiredSpan: Int, meta: IntArray): Int
    fun tick(handle: Long)
    fun updateDelay(handle: Long): Int
    fun pointerTimestamp(handle: Long): Int
    fun ctl(handle: Long, request: Int, value: IntArray): Int
}
