package koeln.becker.nomla.mumble.diagnostics

/**
 * State of the voice-segment recorder, observable from the UI.
 */
public sealed interface RecordingState {
    /** Idle. [aborted] explains why the last recording failed, if it did. */
    public data class Idle(val aborted: AbortReason? = null) : RecordingState

    /** A segment is in progress: when it started (elapsed ms) and how long it runs in total. */
    public data class Recording(val startedElapsedMs: Long, val seconds: Int) : RecordingState

    /** A finished segment. */
    public class Finished(public val capture: DiagnosticCapture) : RecordingState
}
