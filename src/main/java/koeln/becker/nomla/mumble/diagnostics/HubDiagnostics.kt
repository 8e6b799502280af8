/*
 * Implements SessionDiagnostics purely by delegation: metering, snapshots and transmission holds
 * go to the hub, while the recording state and its start, cancel and discard calls go to the
 * recording controller.
 */
package koeln.becker.nomla.mumble.diagnostics

import kotlinx.coroutines.flow.StateFlow

class HubDiagnostics(
    private val hub: DiagnosticsHub,
    private val recordings: RecordingController,
) : SessionDiagnostics {
    override fun meter(): AutoCloseable = hub.meter()
    override fun snapshot(): DiagnosticsSnapshot = hub.snapshot()
    override val recording: StateFlow<RecordingState> get() = recordings.recording
    override fun startRecording(seconds: Int): RecordingStart = recordings.startRecording(seconds)
    override fun cancelRecording() = recordings.cancelRecording()
    override fun discardRecording() = recordings.discardRecording()
    override fun holdTransmission(): AutoCloseable = hub.transmitHold.hold()
}
