package koeln.becker.nomla.mumble.diagnostics

import koeln.becker.nomla.mumble.audio.capture.CapturePreprocessor

/**
 * A [CapturePreprocessor] that does nothing but record a stage's passing audio to [CaptureTaps],
 * leaving the signal untouched.
 */
public class TapStage(public val stage: SendStage, private val taps: CaptureTaps) : CapturePreprocessor {
    /**
     * The frame is tapped in full, all frame.size samples, and its contents are not modified.
     */
    override fun process(frame: ShortArray): Float? {
        taps.onStage(stage, frame, frame.size)
        return null
    }

    override fun release(): Unit = Unit
}
