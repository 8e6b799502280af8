package koeln.becker.nomla.mumble.diagnostics

import java.util.Locale

/** Column layout of the `frames` table. */
internal object FrameColumns {
    const val TABLE = "frames"

    const val SEND_ALLOWED = 0
    const val TRANSMIT = 1
    const val MUTED = 2
    const val READ_SAMPLES = 3
    const val EXPECTED_SAMPLES = 4
    const val READ_MS = 5
    const val SILENCED = 6

    /** Number of leading columns; the per-stage columns start here. */
    const val STAGES = 7

    /** Columns per send stage: rms, peak, clipped-sample count. */
    const val PER_STAGE = 3

    /**
     * Three names per stage in SendStage entry order, matching PER_STAGE and starting at STAGES.
     */
    private val STAGE_NAMES = SendStage.entries.flatMap { stage ->
        val prefix = stage.name.lowercase(Locale.ROOT)
        listOf("${prefix}_rms_dbfs", "${prefix}_peak_dbfs", "${prefix}_clipped")
    }

    /** First VAD column; the offsets below are relative to it. */
    val VAD = SendStage.entries.size * PER_STAGE + STAGES

    /**
     * Offsets from VAD, in VAD_NAMES order; VAD + VAD_OPEN is "vad_open".
     */
    const val VAD_PROBABILITY = 0
    const val VAD_LEVEL = 1
    const val VAD_FLOOR = 2
    const val VAD_SPEECH = 3
    const val VAD_THRESHOLD = 4
    const val VAD_OPEN = 5
    const val VAD_HOLDING = 6
    const val VAD_TOO_CLOSE = 7

    private val VAD_NAMES = listOf(
        "vad_probability", "vad_level_dbfs", "vad_floor_dbfs", "vad_speech_dbfs",
        "vad_threshold_dbfs", "vad_open", "vad_holding", "vad_too_close",
    )

    /** First APM column. */
    val APM = VAD + VAD_NAMES.size

    private val APM_NAMES = listOf(
        "apm_erl_db", "apm_erle_db", "apm_divergent_fraction",
        "apm_delay_median_ms", "apm_delay_std_ms", "apm_delay_ms",
    )

    /**
     * Position in this list is the column index, so adding a name shifts every later column and
     * must be mirrored in the offset constants.
     */
    val NAMES = listOf(
        "send_allowed", "transmit", "muted", "read_samples", "expected_samples", "read_ms", "silenced",
    ) + STAGE_NAMES + VAD_NAMES + APM_NAMES
}
