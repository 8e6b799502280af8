/*
 * Wraps a native Opus decoder behind Decoder. The constructor creates the native state through api
 * and throws NativeAudioException when the reported error code is negative. decodeFloat turns one
 * packet into float samples in output, and close frees the native state.
 */
package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.audio.native_.NativeHandle
import koeln.becker.nomla.mumble.audio.native_.OpusDecoderApi
import koeln.becker.nomla.mumble.audio.native_.OpusDecoderNative
import koeln.becker.nomla.mumble.exception.NativeAudioException

class OpusDecoder @Throws(NativeAudioException::class) constructor(
    sampleRate: Int,
    channels: Int,
    private val api: OpusDecoderApi = OpusDecoderNative,
) : Decoder {

    private val state: NativeHandle
    init {
        // One-slot out-parameter that the native create call writes its error code into; the check
        // below reads it once the handle has been built.
        val errorOut = IntArray(1)
        state = NativeHandle(
            create = { api.create(sampleRate, channels, errorOut) },
            destroy = api::destroy
        )

        val error = errorOut[0]
        if (error < 0) {
            throw NativeAudioException("Opus decoder initialization failed with error: $error")
        }
    }

    @Throws(NativeAudioException::class)
    override fun decodeFloat(input: ByteArray?, offset: Int, length: Int, output: FloatArray, frameSize: Int): Int {
        // decodeFec 0 asks for plain decoding of this packet, not recovery of the previous one
        // from its forward error correction data.
        val samplesProduced = api.decodeFloat(
            state = state.value,
            data = input,
            offset = offset,
            len = length,
            out = output,
            frameSize = frameSize,
            decodeFec = 0
        )

        // Opus reports failures as negative codes, so any value below zero is an error rather than
        // a sample count.
        if (samplesProduced < 0) {
            throw NativeAudioException("Opus decoding failed with error: $samplesProduced")
        }

        return samplesProduced
    }

    override fun close() = state.close()
}
