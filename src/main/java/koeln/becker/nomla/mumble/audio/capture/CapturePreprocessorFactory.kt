package koeln.becker.nomla.mumble.audio.capture

import koeln.becker.nomla.mumble.diagnostics.CaptureTaps
import koeln.becker.nomla.mumble.diagnostics.SendStage
import koeln.becker.nomla.mumble.diagnostics.TapStage
import koeln.becker.nomla.mumble.exception.NativeAudioException
import koeln.becker.nomla.mumble.util.NomlaLog
import koeln.becker.nomla.mumble.util.NomlaLogger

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
            farEndSink = apm,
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

private const val TAG = "CapturePreprocessorFactory"

/**
 * Builds the capture chain for 480-sample frames at 48 kHz: the WebRTC audio processing when
 * echo cancellation is on, then the chosen denoiser, each followed by its diagnostics tap when
 * [CaptureTaps] are given. A stage whose native part cannot be created is left out and logged
 * under its label, to the process log and the [NomlaLogger].
 */
object CapturePreprocessorFactory {
    fun build(
        echo: EchoCancellationMode,
        noise: NoiseSuppressionMode,
        speexNoiseSuppressDb: Int,
        rnnoiseAttenuationLimitDb: Float,
        taps: CaptureTaps?,
        logger: NomlaLogger,
    ): CaptureChain {
        val parts = ChainParts()
        if (echo == EchoCancellationMode.WEBRTC) {
            stage(WEBRTC_APM, logger) { WebRtcApmPreprocessor() }?.let { apm ->
                parts.apm = apm
                parts.farEndFrameSize = apm.frameSize
                parts.stages += apm
                taps?.let { parts.stages += TapStage(SendStage.APM, it) }
            }
        }
        val denoiser = when (noise) {
            NoiseSuppressionMode.NONE -> null
            NoiseSuppressionMode.SPEEX -> stage(SPEEX, logger) { SpeexPreprocessor(speexNoiseSuppressDb) }
            NoiseSuppressionMode.RNNOISE ->
                stage(RNNOISE, logger) { RnnoisePreprocessor(rnnoiseAttenuationLimitDb) }?.also { parts.rnnoise = it }
        }
        if (denoiser != null) {
            parts.addDenoiser(denoiser)
            taps?.let { parts.stages += TapStage(SendStage.DENOISED, it) }
        }
        return parts.toChain()
    }

    private inline fun <T> stage(label: String, logger: NomlaLogger, create: () -> T): T? = try {
        create()
    } catch (e: NativeAudioException) {
        val message = "$label is unavailable and left out of the capture chain"
        NomlaLog.w(TAG, message, e)
        logger.logWarning(message)
        null
    }
}
