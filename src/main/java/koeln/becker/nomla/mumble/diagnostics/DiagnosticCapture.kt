package koeln.becker.nomla.mumble.diagnostics

import java.io.IOException
import java.io.OutputStream

import koeln.becker.nomla.mumble.diagnostics.export.TelemetryCsv
import koeln.becker.nomla.mumble.diagnostics.export.WavWriter

/**
 * A finalized capture: everything the recorder has kept, ready to export.
 *
 * Tracks are written as WAV, tables and events as CSV, one at a time.
 */
class DiagnosticCapture(
    val startedAtEpochMs: Long,
    val durationMs: Long,
    val tracks: List<CapturedTrack>,
    val tables: List<TelemetryTable>,
    val events: List<DiagnosticEvent>,
    val pipelines: List<PipelineDescription>,
    val serverShowedRecording: Boolean,
    val speakersWithoutTrack: Int,
    val droppedFrames: Int,
    val route: RouteInfo?,
) {
    @Throws(IOException::class)
    fun writeTrack(track: CapturedTrack, out: OutputStream) {
        // Each call writes one WAV of the track at its own sample rate. An IOException from the
        // stream reaches the caller.
        WavWriter.write(out, track.samples, track.sampleRate)
    }

    fun writeTable(table: TelemetryTable, out: Appendable) {
        TelemetryCsv.write(table, out)
    }

    /**
     * All events go into one CSV, unlike tables, which are written one per call.
     */
    fun writeEvents(out: Appendable) {
        TelemetryCsv.writeEvents(events, out)
    }
}
