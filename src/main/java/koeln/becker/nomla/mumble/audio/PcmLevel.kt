package koeln.becker.nomla.mumble.audio

/**
 * Converts PCM sample values to dBFS (decibels relative to full scale).
 */
object PcmLevel {
    /** Sample magnitude that reads 0 dBFS. */
    const val FULL_SCALE: Double = 32768.0

    /** Most negative level [dbfs] can express. */
    const val SILENCE_DBFS = -120f

    /** dB per decade of power. */
    private const val POWER_DB_PER_DECADE = 10.0

    /** Added to the power ratio so silence reads [SILENCE_DBFS] instead of minus infinity. */
    private val SILENCE_POWER: Double = Math.pow(10.0, -12.0)

    /** [FULL_SCALE] squared, the mean square of a full-scale signal. */
    private const val FULL_SCALE_SQUARED = FULL_SCALE * FULL_SCALE

    /** Mean square of integer PCM samples; full scale ≙ 32768² ≙ 0 dBFS. */
    fun meanSquare(pcm: ShortArray, length: Int, offset: Int = 0): Double {
        // An empty or negative length gives 0.0, which dbfs reads as -120, since 10·log10(1e-12) =
        // -120.
        if (length <= 0) return 0.0
        var sum = 0.0
        val end = offset + length
        for (i in offset until end) {
            val s = pcm[i].toDouble()
            // The sum is kept in Double because 480 samples of 32767² would overflow an Int.
            sum += s * s
        }
        // Divides by length, not end; constant ±16384 gives 0.25 of full scale, about -6 dBFS.
        return sum / length
    }

    /** Mean square such as [meanSquare] computes it; full scale ≙ 32768² ≙ 0 dBFS. */
    fun dbfs(meanSquare: Double): Float =
        powerDb(meanSquare / FULL_SCALE_SQUARED)

    /** Level of [pcm], full scale ≙ 0 dBFS (see [dbfs(meanSquare)][dbfs]). */
    fun dbfs(pcm: ShortArray, length: Int = pcm.size): Float =
        dbfs(meanSquare(pcm, length))

    /**
     * The mean square a given dBFS reading corresponds to.
     */
    fun meanSquareAt(dbfs: Float): Double =
        Math.pow(POWER_DB_PER_DECADE, dbfs / POWER_DB_PER_DECADE) * FULL_SCALE_SQUARED

    /**
     * Power ratio in dB, floored at [SILENCE_DBFS].
     */
    fun powerDb(ratio: Double): Float =
        (POWER_DB_PER_DECADE * Math.log10(Math.max(ratio, 0.0) + SILENCE_POWER)).toFloat()
}
