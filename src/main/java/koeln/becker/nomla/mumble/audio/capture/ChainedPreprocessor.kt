package koeln.becker.nomla.mumble.audio.capture

/**
 * Runs frames through each stage in order, each transforming the frame in place.
 *
 * [process] computes no voice activity itself. Instead the LAST stage that produces one
 * owns the VAD tap (see [CapturePreprocessor.process]); earlier stages' values are dropped.
 */
class ChainedPreprocessor(stages: List<CapturePreprocessor>) : CapturePreprocessor {
    /**
     * Copied into a new array, so later changes to the passed list do not alter the chain.
     */
    private val stages = stages.toTypedArray()

    internal val stageList: List<CapturePreprocessor> get() = stages.asList()

    override fun process(frame: ShortArray): Float? {
        var voiceProbability: Float? = null
        for (stage in stages) {
            // A later non-null result overwrites an earlier one, while null keeps the previous
            // value; null is returned when no stage reports.
            stage.process(frame)?.let { voiceProbability = it }
        }
        return voiceProbability
    }

    override fun release() {
        stages.forEach { it.release() }
    }
}
