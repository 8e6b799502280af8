package koeln.becker.nomla.mumble.audio.capture

/**
 * Maps a frame's level to a speech probability 0..1 for the input-level meter, linearly across a dBFS
 * window: [SILENCE_DBFS] and below → 0, [FULL_DBFS] and above → 1.
 */
object LevelToProbability {
    /** At or below this reads 0. */
    internal const val SILENCE_DBFS: Float = -45f

    /** At or above this reads 1. */
    internal const val FULL_DBFS: Float = -23.3f

    /** Map a measured frame [dbfs] to a 0..1 probability. */
    fun fromDbfs(dbfs: Float): Float = ((dbfs - SILENCE_DBFS) / (FULL_DBFS - SILENCE_DBFS)).coerceIn(0f, 1f)
}
