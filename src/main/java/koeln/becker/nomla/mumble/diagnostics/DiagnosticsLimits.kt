/*
 * Holds fixed constants that size the diagnostics buffers and meters and set the recording
 * lengths, given in frames, samples, bytes or seconds.
 */
package koeln.becker.nomla.mumble.diagnostics

/**
 * Fixed sizes for the diagnostics data structures.
 */
object DiagnosticsLimits {
    const val MAX_RAW_RATE = 48_000
    const val MAX_PACKET_BYTES_PER_FRAME = 256
    const val STATS_EVERY_FRAMES = 100 // once per second

    const val FRAME_NANOS: Long = 10_000_000L // 10 ms
    const val RING_MARGIN_FRAMES = 50

    /**
     * At FRAME_NANOS per frame, 300 frames span 3 s of gate history and the 150-frame peak hold
     * lasts 1.5 s.
     */
    const val GATE_HISTORY_FRAMES = 300
    const val PEAK_HOLD_FRAMES = 150
    const val SILENCE_DBFS = -100f
    const val SPEAKER_SLOTS = 4
    const val NETWORK_SAMPLE_MS = 100L

    const val SHORT_SECONDS = 5
    const val DEFAULT_SECONDS = 10
    const val LONG_SECONDS = 20
    const val MAX_SECONDS = 30

    val DURATIONS_SECONDS: List<Int> = listOf(SHORT_SECONDS, DEFAULT_SECONDS, LONG_SECONDS, MAX_SECONDS)
}
