package koeln.becker.nomla.diagnostics

import android.app.Application
import android.content.Context
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import koeln.becker.nomla.mumble.diagnostics.DiagnosticCapture
import koeln.becker.nomla.mumble.util.NomlaLog

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Exports a capture together with its review to one shareable archive. [export]
 * runs the exporter on [ioDispatcher] so the read and archive build stay off the main
 * thread. The epoch guard keeps a capacity change that began during a build from
 * sharing stale data.
 */
internal class RecordExportViewModel(
    private val app: Application,
    private val ioDispatcher: CoroutineDispatcher,
    private val exporter: (Context, DiagnosticCapture, CaptureReview, Long) -> Uri =
        DiagnosticShare::export,
) : ViewModel() {
    /**
     * Starts Idle; the only other states are Running, Ready or Failed, all set from export,
     * readyUri, shared and reset.
     */
    private val current = MutableStateFlow<ExportState>(ExportState.Idle)
    val state: StateFlow<ExportState> = current.asStateFlow()

    /** The single export coroutine's handle; one export at a time. */
    private var job: Job? = null

    /** The capacity generation the in-flight/ready export was built for. */
    private var epoch = DiagnosticShare.epoch()

    /**
     * Start the export the *current* review describes for [capture]. No-op while already [ExportState.Running],
     * so a double-tap never duplicates the export.
     */
    fun export(capture: DiagnosticCapture, review: CaptureReview) {
        // A second call while a build is running returns here, so a double-tap never starts a
        // second coroutine.
        if (current.value is ExportState.Running) return
        current.value = ExportState.Running
        // The generation is read before the build starts and stored, so readyUri can later tell
        // whether capacity changed after this build began.
        val deliveredEpoch = DiagnosticShare.epoch().also { epoch = it }
        job = viewModelScope.launch {
            current.value = try {
                ExportState.Ready(withContext(ioDispatcher) {
                    exporter(app, capture, review, deliveredEpoch)
                })
            } catch (revoked: DiagnosticShare.Revoked) {
                // Catching Exception also catches CancellationException; rethrowing here keeps a
                // build cancelled by reset from overwriting the Idle that reset already set.
                ensureActive()
                NomlaLog.v(TAG, "diagnostics export revoked: $revoked")
                ExportState.Idle
            } catch (e: Exception) {
                // Same check: a cancelled build must not report Failed.
                ensureActive()
                failed(e)
            } catch (oom: OutOfMemoryError) {
                // A build can exhaust the heap; it must still reach Failed rather than
                // leaving the button stranded.
                failed(oom)
            }
        }
    }

    private fun failed(cause: Throwable): ExportState {
        NomlaLog.w(TAG, "diagnostics export failed: $cause")
        return ExportState.Failed
    }

    /** The exported URI while a Ready of the current generation exists; consumes a stale one. */
    fun readyUri(): Uri? {
        val ready = current.value as? ExportState.Ready ?: return null
        // A different generation means the Ready was built for old capacity; it is dropped and
        // null is returned instead of a stale URI.
        val revoked = epoch != DiagnosticShare.epoch()
        if (revoked) reset()
        return ready.uri.takeUnless { revoked }
    }

    /** The ready export is consumed only by a successful handoff. */
    fun shared() {
        // Only Ready is consumed; a Running or Failed state is left alone.
        if (current.value is ExportState.Ready) current.value = ExportState.Idle
    }

    /** Cancel the in-flight build and return to [ExportState.Idle]. */
    fun reset() {
        // Cancelling makes the coroutine's ensureActive checks rethrow, so it cannot publish a
        // result after this Idle.
        job?.cancel()
        job = null
        current.value = ExportState.Idle
    }

    private companion object {
        private const val TAG = "RecordExport"
    }
}
