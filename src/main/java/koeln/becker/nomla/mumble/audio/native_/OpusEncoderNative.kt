/*
 * Binds OpusEncoderApi to the shared native library. Its init runs load first.
 */
package koeln.becker.nomla.mumble.audio.native_

internal object OpusEncoderNative : OpusEncoderApi {
    /**
     * Value for the application argument of create.
     */
    const val OPUS_APPLICATION_VOIP = 2048
    /**
     * Request codes for ctlSetInt. Each takes a single Int value; for bitrate the value is in bits
     * per second.
     */
    const val OPUS_SET_BITRATE_REQUEST = 4002
    const val OPUS_SET_VBR_REQUEST = 4006
    const val OPUS_SET_INBAND_FEC_REQUEST = 4012
    const val OPUS_SET_PACKET_LOSS_PERC_REQUEST = 4014
    const val OPUS_SET_DTX_REQUEST = 4016

    init {
        NomlaNativeLibrary.load()
    }

    external override fun create(sampleRate: Int, channels: Int, application: Int, error: IntArray): Long
    external override fun destroy(state: Long)
    external override fun encode(state: Long, pcm: ShortArray, frameSize: Int, out: ByteArray, maxBytes: Int): Int
    external override fun ctlSetInt(state: Long, request: Int, value: Int): Int
}
