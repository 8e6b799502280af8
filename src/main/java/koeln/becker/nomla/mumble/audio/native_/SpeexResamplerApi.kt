/*
 * Handle-based resampler calls. inLen and outLen are one-element arrays that carry sample counts
 * into and out of processInt.
 */
package koeln.becker.nomla.mumble.audio.native_

interface SpeexResamplerApi {
    fun init(channels: Int, inRate: Int, outRate: Int, quality: Int, error: IntArray): Long
    fun destroy(state: Long)
    fun processInt(state: Long, channelIndex: Int, input: ShortArray?, inLen: IntArray, out: ShortArray, outLen: IntArray): Int
}
