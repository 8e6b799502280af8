package koeln.becker.nomla.mumble.audio.capture

import koeln.becker.nomla.mumble.audio.native_.NativeHandle
import koeln.becker.nomla.mumble.audio.native_.SpeexPreprocessApi
import koeln.becker.nomla.mumble.audio.native_.SpeexPreprocessNative
import koeln.becker.nomla.mumble.exception.NativeAudioException

private const val MAX_PROBABILITY_PERCENT = 100

/** speex_preprocess.h: SPEEX_PREPROCESS_GET_PROB, the speech probability in percent. */
private const val SPEEX_PREPROCESS_GET_PROB = 45

/** Creates a native preprocess state and applies the configured settings; returns 0 if the native init fails. */
internal fun configuredState(api: SpeexPreprocessApi, frameSize: Int, sampleRate: Int, noiseSuppressDb: Int): Long {
    // Checked before native init, so an unsupported level throws without allocating native state.
    require(noiseSuppressDb in SpeexPreprocessor.SUPPORTED_NOISE_SUPPRESS_DB) { "unsupported speex noise suppression $noiseSuppressDb dB, expected one of ${SpeexPreprocessor.SUPPORTED_NOISE_SUPPRESS_DB}" }
    // A failed init returns 0 with no settings applied.
    val state = api.init(frameSize, sampleRate).takeIf { it != 0L } ?: return 0L
    val value = IntArray(1)
    listOf(0 to 1, 18 to noiseSuppressDb).forEach { (request, setting) ->
        value[0] = setting
        api.ctlInt(state, request, value)
    }
    return state
}

/**
 * SpeexDSP's noise suppression, down by [noiseSuppressDb] (negative dB), on frames of [frameSize]
 * samples at [sampleRate]; reports Speex's speech probability.
 */
class SpeexPreprocessor @Throws(NativeAudioException::class) constructor(
    noiseSuppressDb: Int,
    frameSize: Int = FRAME_SIZE,
    sampleRate: Int = SAMPLE_RATE,
    private val api: SpeexPreprocessApi = SpeexPreprocessNative,
) : CapturePreprocessor {
    private val state = NativeHandle({ configuredState(api, frameSize, sampleRate, noiseSuppressDb) }, api::destroy)

    init {
        if (state.value == 0L) throw NativeAudioException("Speex noise suppression could not be created at $sampleRate Hz")
    }

    private val probability = IntArray(1)

    override fun process(frame: ShortArray): Float? {
        val handle = state.value
        api.run(handle, frame)
        api.ctlInt(handle, SPEEX_PREPROCESS_GET_PROB, probability)
        return probability[0].toFloat() / MAX_PROBABILITY_PERCENT
    }

    override fun release() = state.close()

    companion object {
        /** The levels offered: low, medium and high, in dB. */
        val SUPPORTED_NOISE_SUPPRESS_DB: Collection<Int> = listOf(-15, -30, -45)

        private const val FRAME_SIZE = 480
        private const val SAMPLE_RATE = 48_000
    }
}
