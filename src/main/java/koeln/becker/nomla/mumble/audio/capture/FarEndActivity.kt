package koeln.becker.nomla.mumble.audio.capture

import koeln.becker.nomla.mumble.audio.PcmLevel

/**
 * Tracks whether the far end (the remote side) is speaking.
 *
 * Far-end PCM frames are fed to [onFarEndFrame]; [isActive] stays true once a frame is loud enough to
 * count as speech and for [holdMs] after it (so it bridges short pauses). The state is kept in volatile
 * fields, so [onFarEndFrame] and [isActive] may be called from different threads.
 */
class FarEndActivity(
    private val clock: NanoClock = NanoClock(System::nanoTime),
    thresholdDbfs: Float = THRESHOLD_DBFS,
    holdMs: Long = HOLD_MS,
) {
    /**
     * The dBFS threshold is converted once to mean-square power, so each frame is compared
     * directly against its mean square.
     */
    private val thresholdPower: Double = PcmLevel.meanSquareAt(thresholdDbfs)
    private val holdNanos: Long = holdMs * 1_000_000L

    /**
     * Stays false until the first voiced frame, so isActive never reports a hold measured from the
     * initial zero timestamp.
     */
    @Volatile private var heard = false

    @Volatile private var lastVoicedNanos = 0L

    /** Feed a far-end (remote) PCM frame. */
    fun onFarEndFrame(frame: ShortArray) {
        // An empty frame has no level and never changes the state.
        if (frame.isEmpty()) return
        if (PcmLevel.meanSquare(frame, frame.size) >= thresholdPower) {
            // The timestamp is written before the volatile flag, so a reader that sees the flag
            // true also sees this timestamp.
            lastVoicedNanos = clock.nanoTime()
            heard = true
        }
    }

    /** Whether the far end was voiced within the hold window. */
    fun isActive(): Boolean = heard && clock.nanoTime() - lastVoicedNanos < holdNanos

    companion object {
        /** Default level at or above which a far-end frame counts as voiced. */
        const val THRESHOLD_DBFS: Float = -50f

        /** Default time activity is held past the last voiced frame, so pauses between words are bridged. */
        const val HOLD_MS: Long = 800L
    }
}
