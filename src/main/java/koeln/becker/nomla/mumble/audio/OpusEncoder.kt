package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.audio.native_.NativeHandle
import koeln.becker.nomla.mumble.audio.native_.OpusEncoderApi
import koeln.becker.nomla.mumble.audio.native_.OpusEncoderNative
import koeln.becker.nomla.mumble.exception.NativeAudioException

/** In-band forward error correction on, tuned for this share of lost packets, no DTX, constant bitrate. */
private const val FEC = 1
private const val PACKET_LOSS_PERCENT = 10
private const val DTX = 0
private const val VBR = 0

/**
 * An Opus voice encoder at [bitrate] bits per second, set up as [describePipelineSettings]
 * reports it: forward error correction for 10 % loss, no DTX.
 */
class OpusEncoder @Throws(NativeAudioException::class) constructor(
    sampleRate: Int,
    channels: Int,
    bitrate: Int,
    private val api: OpusEncoderApi = OpusEncoderNative,
) : AutoCloseable {

    private val state: NativeHandle

    init {
        val errorOut = IntArray(1)
        state = NativeHandle(
            create = { api.create(sampleRate, channels, OpusEncoderNative.OPUS_APPLICATION_VOIP, errorOut) },
            destroy = api::destroy,
        )
        if (state.value == 0L || errorOut[0] < 0) {
            state.close()
            throw NativeAudioException("Opus encoder initialization failed with error: ${errorOut[0]}")
        }
        set(OpusEncoderNative.OPUS_SET_BITRATE_REQUEST, bitrate)
        set(OpusEncoderNative.OPUS_SET_VBR_REQUEST, VBR)
        set(OpusEncoderNative.OPUS_SET_INBAND_FEC_REQUEST, FEC)
        set(OpusEncoderNative.OPUS_SET_PACKET_LOSS_PERC_REQUEST, PACKET_LOSS_PERCENT)
        set(OpusEncoderNative.OPUS_SET_DTX_REQUEST, DTX)
    }

    /** Encodes the first [frameSize] samples of [pcm] into [out]; returns the packet's length. */
    @Throws(NativeAudioException::class)
    fun encode(pcm: ShortArray, frameSize: Int, out: ByteArray): Int {
        val length = api.encode(state.value, pcm, frameSize, out, out.size)
        if (length < 0) throw NativeAudioException("Opus encoding failed with error: $length")
        return length
    }

    override fun close() = state.close()

    private fun set(request: Int, value: Int) {
        val error = api.ctlSetInt(state.value, request, value)
        if (error < 0) {
            state.close()
            throw NativeAudioException("Opus encoder request $request = $value failed with error: $error")
        }
    }
}
