package koeln.becker.nomla.diagnostics

import koeln.becker.nomla.mumble.diagnostics.SendStage
import koeln.becker.nomla.mumble.diagnostics.StageReading

/**
 * Remembers, per stage, the clipped-sample counter the telemetry reported last
 * and when it last climbed. A stage is "clipping" for a short window after its
 * counter moves.
 *
 * Clock-free - the caller passes `now`.
 */
class ClipWatch {
    /**
     * Indexed by stage ordinal; NEVER means no reading, or no climb, yet.
     */
    private val counts = LongArray(SendStage.entries.size) { NEVER }
    private val lastClipAt = LongArray(SendStage.entries.size) { NEVER }

    /** True while [reading]'s stage has clipped within the last [WINDOW_MS]. */
    fun update(reading: StageReading, nowMs: Long): Boolean {
        val stage = reading.stage.ordinal
        val previous = counts[stage]
        // A drop is stored too and becomes the new baseline.
        counts[stage] = reading.clippedSamples
        // The first reading only sets the baseline.
        if (previous != NEVER && reading.clippedSamples > previous) {
            lastClipAt[stage] = nowMs
        }
        // A climb at 5,000 ms reads as clipping through 5,999 ms and stops at 6,000.
        return lastClipAt[stage] != NEVER && nowMs - lastClipAt[stage] < WINDOW_MS
    }

    private companion object {
        const val NEVER = -1L

        const val WINDOW_MS = 1_000L
    }
}
