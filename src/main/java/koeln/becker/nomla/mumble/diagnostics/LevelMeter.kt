package koeln.becker.nomla.mumble.diagnostics

import kotlin.math.abs
import kotlin.math.log10

/**
 * Level readings for one stage of the send path: RMS and peak over the most
 * recent chunk written through it, plus a peak hold.
 *
 * Both read operations use the same convention: full scale is 1.0 (16-bit PCM is
 * normalised into range before it is measured), silence is -100 dB.
 */
internal class LevelMeter {

    private var holdAge = 0

    @Volatile
    var rmsDbfs: Float = SILENCE_DBFS
        private set

    @Volatile
    var peakDbfs: Float = SILENCE_DBFS
        private set

    @Volatile
    var peakHoldDbfs: Float = SILENCE_DBFS
        private set

    @Volatile
    var clippedSamples: Long = 0
        private set

    /**
     * Only the first length samples are read; a zero length publishes -100 dB for both readings.
     */
    fun measure(samples: ShortArray, length: Int) {
        var sum = 0.0
        var peak = 0
        var clipped = 0
        for (i in 0 until length) {
            val sample = samples[i].toInt()
            val magnitude = abs(sample)
            // Summed as Double, because a few full-scale squares already overflow an Int.
            sum += sample.toDouble() * sample
            if (magnitude > peak) peak = magnitude
            // Both 32767 and -32768 count as clipped, since abs(-32768) is 32768 as an Int.
            if (magnitude >= SHORT_CLIP) clipped++
        }
        // A constant 16384 gives mean square 0.25, about -6 dBFS for both RMS and peak.
        publish(
            meanSquare = if (length > 0) sum / length / SHORT_FULL_SCALE_SQUARED else 0.0,
            peakRatio = peak / SHORT_FULL_SCALE,
            clipped = clipped,
        )
    }

    fun measure(samples: FloatArray, length: Int) {
        var sum = 0.0
        var peak = 0f
        var clipped = 0
        for (i in 0 until length) {
            val sample = samples[i]
            val magnitude = abs(sample)
            sum += sample.toDouble() * sample
            if (magnitude > peak) peak = magnitude
            // Values beyond ±1.0 still count as clipped and can read above 0 dBFS, since only the
            // lower bound is clamped.
            if (magnitude >= 1f) clipped++
        }
        publish(
            meanSquare = if (length > 0) sum / length else 0.0,
            peakRatio = peak.toDouble(),
            clipped = clipped,
        )
    }

    fun reset() {
        rmsDbfs = SILENCE_DBFS
        peakDbfs = SILENCE_DBFS
        peakHoldDbfs = SILENCE_DBFS
        clippedSamples = 0
        holdAge = 0
    }

    private fun publish(meanSquare: Double, peakRatio: Double, clipped: Int) {
        // The peak is squared so one power-to-decibel conversion serves both readings.
        val peak = dbfs(peakRatio * peakRatio)
        rmsDbfs = dbfs(meanSquare)
        peakDbfs = peak
        // A new high always wins; otherwise the hold releases after 150 chunks.
        if (peak >= peakHoldDbfs || ++holdAge > DiagnosticsLimits.PEAK_HOLD_FRAMES) {
            peakHoldDbfs = peak
            holdAge = 0
        }
        // Accumulates across chunks until reset.
        if (clipped > 0) clippedSamples += clipped
    }

    private companion object {
        const val SILENCE_DBFS = -100f
        const val POWER_DB_PER_DECADE = 10.0

        /** 16-bit samples at or above this magnitude count as clipped. */
        const val SHORT_CLIP = 32767

        /** 16-bit PCM full scale. */
        const val SHORT_FULL_SCALE = 32768.0
        const val SHORT_FULL_SCALE_SQUARED = SHORT_FULL_SCALE * SHORT_FULL_SCALE

        /**
         * Zero or negative power, and anything below -100 dB, reads as silence.
         */
        fun dbfs(power: Double): Float {
            if (power <= 0.0) return SILENCE_DBFS
            return (log10(power) * POWER_DB_PER_DECADE)
                .toFloat().coerceAtLeast(SILENCE_DBFS)
        }
    }
}
