/*
 * Binds SpeexResamplerApi to the shared native library. Its init runs load first, so the library
 * is present before any external call.
 */
package koeln.becker.nomla.mumble.audio.native_

internal object SpeexResamplerNative : SpeexResamplerApi {
    init {
        NomlaNativeLibrary.load()
    }

    external override fun init(channels: Int, inRate: Int, outRate: Int, quality: Int, error: IntArray): Long
    external override fun destroy(state: Long)
    /**
     * Takes the state returned by init and resamples the samples of one channel, chosen by
     * channelIndex, into out.
     */
    external override fun processInt(
        state: Long,
        channelIndex: Int,
        input: ShortArray?,
        inLen: IntArray,
        out: ShortArray,
        outLen: IntArray
    ): Int
}
