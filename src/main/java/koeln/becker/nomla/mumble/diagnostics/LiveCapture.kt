package koeln.becker.nomla.mumble.diagnostics

/**
 * The freshest reading of the monitored stage's gate.
 */
internal class LiveCapture {

    /** Whether a gate currently stands behind the other fields. */
    @Volatile
    var vadPresent = false

    @Volatile
    var levelDbfs = Float.NaN

    @Volatile
    var floorDbfs = Float.NaN

    @Volatile
    var speechDbfs = Float.NaN

    @Volatile
    var thresholdDbfs = Float.NaN

    @Volatile
    var voice = false

    @Volatile
    var holding = false

    @Volatile
    var tooClose = false

    @Volatile
    var probability = Float.NaN

    /** How many gate decisions have been recorded. */
    @Volatile
    private var historyFrames = 0L

    /** The gate's verdict for each of the last 300 frames, kept as a ring. */
    private val history = BooleanArray(DiagnosticsLimits.GATE_HISTORY_FRAMES)

    /** Records one gate verdict. */
    fun recordGate(open: Boolean) {
        // The slot is the frame count modulo 300, so each verdict replaces the one from 300 frames
        // earlier.
        val n = historyFrames
        history[(n % history.size).toInt()] = open
        historyFrames = n + 1
    }

    /**
     * The recent verdicts, oldest first.
     */
    fun gateHistory(): BooleanArray {
        val n = historyFrames
        // Starting at the next slot to be written gives the oldest verdict first; before 300
        // frames, the leading entries are still false.
        return BooleanArray(history.size) { i ->
            history[((n + i) % history.size).toInt()]
        }
    }

    /**
     * The current reading, or `null` with no gate installed.
     * NaN is this class's own shorthand for "no reading" and does not appear in the
     * result.
     */
    fun gate(): GateReading? {
        // Without a gate the other fields are ignored, whatever they hold.
        if (!vadPresent) return null
        return GateReading(
            levelDbfs, floorDbfs.orNull(), speechDbfs.orNull(), thresholdDbfs.orNull(),
            voice, holding, tooClose, probability.orNull(),
        )
    }

    private fun Float.orNull() = if (isNaN()) null else this
}
