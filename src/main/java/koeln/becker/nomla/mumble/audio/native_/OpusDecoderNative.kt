/*
 * Binds OpusDecoderApi to the shared native library. Its init runs load first, so the library is
 * present before any external call.
 */
package koeln.becker.nomla.mumble.audio.native_

internal object OpusDecoderNative : OpusDecoderApi {
    init {
        NomlaNativeLibrary.load()
    }

    /**
     * The returned state Long fits NativeHandle's create lambda; destroy fits its destroy lambda.
     */
    external override fun create(sampleRate: Int, channels: Int, error: IntArray): Long
    external override fun destroy(state: Long)
    external override fun decodeFloat(
        state: Long,
        data: ByteArray?,
        offset: Int,
        len: Int,
        out: FloatArray,
        frameSize: Int,
        decodeFec: Int
    ): Int
    external override fun packetGetNbFrames(packet: ByteArray, len: Int): Int
    external override fun packetGetSamplesPerFrame(packet: ByteArray, sampleRate: Int): Int
}
