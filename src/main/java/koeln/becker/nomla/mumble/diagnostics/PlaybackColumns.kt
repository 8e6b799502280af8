package koeln.becker.nomla.mumble.diagnostics

/**
 * Per-mix Playback columns.
 */
internal object PlaybackColumns {
    const val TABLE: String = "playback"

    /** Whether this mix reached the track (1) or not (0). */
    const val PLAYED: Int = 0

    /** Dbfs of this mix's summed PCM. */
    const val MIX_RMS: Int = 1
    /**
     * Dbfs of this mix's peak sample.
     */
    const val MIX_PEAK: Int = 2

    /** Samples pinned at full scale in this mix. */
    const val MIX_CLIPPED: Int = 3

    /** Underruns reported by the output. */
    const val UNDERRUNS: Int = 4

    /** The track's buffer size in frames, as reported with the mix. */
    const val TRACK_BUFFER_FRAMES: Int = 5

    /**
     * The output latency in milliseconds, from the most recent output timestamp.
     */
    const val OUTPUT_LATENCY_MS: Int = 6
    /**
     * Speakers decoded into this mix.
     */
    const val ACTIVE_SPEAKERS: Int = 7

    /**
     * Listed in the order of the index constants above; its size sets the row width.
     */
    val NAMES: List<String> = listOf(
        "played", "mix_rms_dbfs", "mix_peak_dbfs", "mix_clipped",
        "underruns", "track_buffer_frames", "output_latency_ms", "active_speakers",
    )
}
