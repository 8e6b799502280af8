package koeln.becker.nomla.mumble.diagnostics

import kotlinx.coroutines.flow.StateFlow

/**
 * Diagnostic API for a live session: capture-stage metering, the level recorder, and the
 * transmit-hold loopback.
 */
public interface SessionDiagnostics {

    /**
     * Makes the session meter its capture path while the returned handle is open.
     */
    public fun meter(): AutoCloseable

    /**
     * Everything for the level panel in one walk.
     */
    public fun snapshot(): DiagnosticsSnapshot

    /**
     * Holds the transmission while the returned handle is open.
     */
    public fun holdTransmission(): AutoCloseable

    /**
     * Starts recording the microphone as the session sends it, for [seconds] seconds.
     */
    public fun startRecording(seconds: Int): RecordingStart

    /**
     * The recorder's state for the UI. Idle carries an AbortReason when the last recording failed,
     * and Finished holds the capture until discardRecording deletes it.
     */
    public val recording: StateFlow<RecordingState>

    /**
     * Ends the running recording early.
     */
    public fun cancelRecording()

    /**
     * Deletes a finished recording.
     */
    public fun discardRecording()
}
