package koeln.becker.nomla.mumble.audio.capture

import koeln.becker.nomla.mumble.audio.native_.SpeexPreprocessApi

private const val MAX_PROBABILITY_PERCENT = 100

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
