/*
 * Bundles one session's diagnostics readings into a single value. Its equality and hash compare
 * the gate history array by content, not by identity. As a result, two snapshots built from equal
 * readings compare equal and hash alike.
 */
package koeln.becker.nomla.mumble.diagnostics

/**
 * Everything the diagnostics screen shows for one monitoring session, as one
 * value.
 */
data class DiagnosticsSnapshot(
    val stages: List<StageReading>,
    val gateHistory: BooleanArray,
    val gate: GateReading?,
    val echo: EchoReading?,
    val playback: PlaybackReading? = null,
    val speakers: List<SpeakerReading> = emptyList(),
    val network: NetworkReading? = null,
    val capture: CaptureDescription? = null,
) {
    /** Hand-written: the array would make the data-class equality lie. */
    override fun equals(other: Any?): Boolean = this === other || other is DiagnosticsSnapshot &&
        stages == other.stages &&
        gateHistory.contentEquals(other.gateHistory) &&
        gate == other.gate &&
        echo == other.echo &&
        playback == other.playback &&
        speakers == other.speakers &&
        network == other.network &&
        capture == other.capture

    /**
     * Folds the fields in declaration order as h = h * 31 + fieldHash, matching equals;
     * gateHistory uses its content hash, and a null reading contributes 0.
     */
    override fun hashCode(): Int =
        ((((((stages.hashCode() * HASH_MULTIPLIER +
            gateHistory.contentHashCode()) * HASH_MULTIPLIER + gate.hashCode()) * HASH_MULTIPLIER +
            echo.hashCode()) * HASH_MULTIPLIER + playback.hashCode()) * HASH_MULTIPLIER +
            speakers.hashCode()) * HASH_MULTIPLIER + network.hashCode()) * HASH_MULTIPLIER +
            capture.hashCode()

    private companion object {
        const val HASH_MULTIPLIER = 31
    }
}
