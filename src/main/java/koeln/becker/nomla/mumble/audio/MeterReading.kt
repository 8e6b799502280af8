package koeln.becker.nomla.mumble.audio

/**
 * One gate decision rendered for the UI.
 */
data class MeterReading(
    /** Current level, full scale = 0 dBFS. */
    val levelDbfs: Float,
    val floorDbfs: Float?,
    val speechDbfs: Float?,
    val thresholdDbfs: Float?,
    val voice: Boolean,
    val holding: Boolean,
    val tooClose: Boolean,
)
