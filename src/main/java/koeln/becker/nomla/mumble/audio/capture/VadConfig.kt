package koeln.becker.nomla.mumble.audio.capture

/**
 * How the [VoiceActivityDetector] decides. The thresholds are scores from 0 to 1: in
 * [VadMode.AMPLITUDE] a level (see [VoiceActivityDetector.scoreToDbfs]), in [VadMode.PROBABILITY]
 * a speech probability, in [VadMode.ADAPTIVE] a point between the noise floor (0) and the speech
 * level (1).
 */
data class VadConfig(
    val mode: VadMode = VadMode.AMPLITUDE,
    /** The gate opens at or above this score. */
    val startThreshold: Float = DEFAULT_START,
    /** An open gate stays open at or above this score, which is at most [startThreshold]. */
    val stopThreshold: Float = DEFAULT_STOP,
    /** How long the gate stays open after the score fell below [stopThreshold], in ms. */
    val holdMs: Int = DEFAULT_HOLD_MS,
) {
    private companion object {
        const val DEFAULT_START = 0.5f
        const val DEFAULT_STOP = 0.4f
        const val DEFAULT_HOLD_MS = 250
    }
}
