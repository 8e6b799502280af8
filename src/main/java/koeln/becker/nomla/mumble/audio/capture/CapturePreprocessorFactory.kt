package koeln.becker.nomla.mumble.audio.capture

/** Collects the capture chain's stages and parts before building the [CaptureChain]. */
private class ChainParts {
    val stages: MutableList<CapturePreprocessor> = ArrayList()
    var apm: WebRtcApmPreprocessor? = null
    var rnnoise: RnnoisePreprocessor? = null
    var denoiser: CapturePreprocessor? = null
    var farEndFrameSize = 0

    /**
     * Adds the stage to the stage list and also records it as the denoiser, so it runs in list
     * order and is released with the chain.
     */
    fun addDenoiser(stage: CapturePreprocessor) {
        stages.add(stage)
        denoiser = stage
    }

    fun toChain(): CaptureChain {
        // No stages maps to NoopPreprocessor and a single stage is used unwrapped, so
        // ChainedPreprocessor only wraps two or more.
        val preprocessor = when (stages.size) {
            0 -> NoopPreprocessor
            1 -> stages[0]
            else -> ChainedPreprocessor(stages)
        }
        return CaptureChain(
            preprocessor = preprocessor,
            // The APM stage doubles as the far-end sink; null when there is no APM stage.
            farEndSink = apm as FarEndSink?,
            farEndFrameSize = farEndFrameSize,
            rnnoise = rnnoise,
            apm = apm,
            denoiser = denoiser,
        )
    }
}

/** Label of the WebRTC audio processing stage. */
private const val WEBRTC_APM = "WebRTC APM"

/** Label of the Speex noise suppression stage. */
private const val SPEEX = "Speex noise suppression"

/** Label of the RNNoise noise suppression stage. */
private const val RNNOISE = "RNNoise noise suppression"
