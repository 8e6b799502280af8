package koeln.becker.nomla.mumble.audio.capture

/**
 * The effective capture-processor chain a PCM frame is run through.
 *
 * `farEndSink` receives far-end reference frames of [farEndFrameSize]
 * samples when echo cancellation runs.
 *
 * [rnnoise], [apm], [denoiser] are the individual processors, kept
 * separately from the combined [preprocessor].
 */
class CaptureChain(
    val preprocessor: CapturePreprocessor,
    val farEndSink: FarEndSink?,
    val farEndFrameSize: Int = 0,
    val rnnoise: RnnoisePreprocessor? = null,
    val apm: WebRtcApmPreprocessor? = null,
    val denoiser: CapturePreprocessor? = null,
)
