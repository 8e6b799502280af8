package koeln.becker.nomla.mumble.diagnostics

/**
 * One gate decision and the numbers behind it, in dBFS.
 */
data class GateReading(
    val levelDbfs: Float,
    val floorDbfs: Float?,
    val speechDbfs: Float?,
    val thresholdDbfs: Float?,
    val voice: Boolean,
    val holding: Boolean,
    val tooClose: Boolean,
    /** The detector's speech probability; null when there is none. */
    val probability: Float?,
)
