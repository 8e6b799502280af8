package koeln.becker.nomla.preference

/**
 * The shared dBFS scale for the microphone meters; maps a dBFS value to a position from 0 to 1.
 */
internal object MeterScale {
    const val BOTTOM_DBFS = -70f

    // digital full-scale
    const val TOP_DBFS = 0f

    /**
     * For example, -35 dBFS maps to 0.5; values outside -70..0 are clamped to 0 or 1.
     */
    fun position(dbfs: Float): Float =
        ((dbfs - BOTTOM_DBFS) / (TOP_DBFS - BOTTOM_DBFS)).coerceIn(0f, 1f)
}
