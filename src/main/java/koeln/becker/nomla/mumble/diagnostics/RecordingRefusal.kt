package koeln.becker.nomla.mumble.diagnostics

/**
 * Why a diagnostics recording does not start.
 */
enum class RecordingRefusal {
    /** No connection: no signal path exists at all. */
    NOT_CONNECTED,

    /** The server settings have not arrived yet. */
    NOT_READY,

    /** The server does not grant the right. */
    SERVER_FORBIDS,

    /** A recording is in progress. */
    ALREADY_RECORDING,

    /** Outside [DiagnosticsLimits.DURATIONS_SECONDS]. */
    INVALID_DURATION,

    /** Arming the hub exhausted the Java heap. */
    OUT_OF_MEMORY,
}
