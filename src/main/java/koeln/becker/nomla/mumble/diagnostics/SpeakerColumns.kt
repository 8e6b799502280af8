package koeln.becker.nomla.mumble.diagnostics

/**
 * Column layout of the speaker-side telemetry table.
 *
 * The indices below are the same thing read the other way, for placing values in the row.
 */
public object SpeakerColumns {
    /** The table's name. */
    public const val TABLE: String = "speakers"

    /**
     * Each name's position must equal its index constant below. Adding or moving a column means
     * changing both, or values land under the wrong name.
     */
    public val NAMES: List<String> = listOf(
        "speaker",
        "available_packets",
        "concealed_frames",
        "decode_errors",
        "lost_packets",
        "late_packets",
        "rms_dbfs",
        "peak_dbfs",
    )

    public const val SPEAKER: Int = 0
    public const val AVAILABLE_PACKETS: Int = 1
    public const val CONCEALED_FRAMES: Int = 2
    public const val DECODE_ERRORS: Int = 3
    public const val LOST_PACKETS: Int = 4
    public const val LATE_PACKETS: Int = 5
    public const val RMS: Int = 6
    public const val PEAK: Int = 7
}
