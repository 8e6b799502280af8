/*
 * Resamples mono PCM16 through a native SpeexDSP state that is created in the constructor and
 * freed by close. Each resample call passes its lengths through reusable one-element arrays, which
 * the native side reads and then overwrites with the counts it actually used. A failed init frees
 * the state before throwing.
 */
package koeln.becker.nomla.mumble.audio.capture

import koeln.becker.nomla.mumble.audio.native_.NativeHandle
import koeln.becker.nomla.mumble.audio.native_.SpeexResamplerApi
import koeln.becker.nomla.mumble.audio.native_.SpeexResamplerNative
import koeln.becker.nomla.mumble.exception.NativeAudioException

/** speex_resampler.h: SPEEX_RESAMPLER_QUALITY_VOIP. */
private const val QUALITY_VOIP = 3

/** A mono [Resampler] from [inRate] to [outRate] over SpeexDSP's resampler. */
class SpeexResampler @Throws(NativeAudioException::class) constructor(
    inRate: Int,
    outRate: Int,
    private val api: SpeexResamplerApi = SpeexResamplerNative,
) : Resampler {
    /**
     * In/out length arrays, reused on every call so that no arrays are allocated per frame.
     */
    private val inLength = IntArray(1)
    private val outLength = IntArray(1)
    private val error = IntArray(1)

    /**
     * The native init writes its error code into error[0].
     */
    private val state = NativeHandle({ api.init(1, inRate, outRate, QUALITY_VOIP, error) }, api::destroy)

    init {
        if (state.value == 0L || error[0] != 0) {
            state.close()
            throw NativeAudioException("Speex resampler from $inRate to $outRate Hz failed with error ${error[0]}")
        }
    }

    /** [output] must hold all of the resampled input; input that does not fit is dropped. */
    override fun resample(input: ShortArray, inputLength: Int, output: ShortArray): Int {
        // outLength starts as the output's capacity; after the call it holds the number of samples
        // written. Channel index 0 is the only channel.
        inLength[0] = inputLength
        outLength[0] = output.size
        val result = api.processInt(state.value, 0, input, inLength, output, outLength)
        if (result != 0) throw NativeAudioException("Speex resampler failed with error $result")
        return outLength[0]
    }

    override fun close() = state.close()
}
