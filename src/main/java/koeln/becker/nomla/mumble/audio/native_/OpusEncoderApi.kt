/*
 * Handle-based Opus encoder calls. create yields the state Long that encode and ctlSetInt take
 * until destroy frees it.
 */
package koeln.becker.nomla.mumble.audio.native_

interface OpusEncoderApi {
    fun create(sampleRate: Int, channels: Int, application: Int, error: IntArray): Long
    fun destroy(state: Long)
    fun encode(state: Long, pcm: ShortArray, frameSize: Int, out: ByteArray, maxBytes: Int): Int
    fun ctlSetInt(state: Long, request: Int, value: Int): Int
}
