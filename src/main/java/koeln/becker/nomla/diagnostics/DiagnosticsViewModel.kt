/*
 * Streams diagnostics snapshots for the manager's current session, about fifteen a second while it
 * reports Connected and null otherwise. The first stage maps each session to itself or null by
 * connection state, and the second polls only for a non-null value.
 */
package koeln.becker.nomla.diagnostics

import androidx.lifecycle.ViewModel
import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.diagnostics.DiagnosticsSnapshot
import koeln.becker.nomla.mumble.diagnostics.SessionDiagnostics
import koeln.becker.nomla.mumble.session.SessionState
import koeln.becker.nomla.session.SessionManager
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.use
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Exposes diagnostics snapshots for the current session while it is connected. A meter is held
 * open for as long as a connected session is being polled and closed when polling stops.
 */
class DiagnosticsViewModel(sessions: SessionManager) : ViewModel() {
    /**
     * Each flatMapLatest cancels its previous inner flow, so switching sessions or disconnecting
     * stops the old poll.
     */
    val live: Flow<DiagnosticsSnapshot?> =
        sessions.session
            .flatMapLatest { session ->
                session?.whileConnected() ?: flowOf(null)
            }
            .flatMapLatest { session ->
                if (session == null) flowOf(null) else session.diagnostics.poll()
            }

    /**
     * distinctUntilChanged stops repeated Connected states from re-emitting the session and
     * restarting the poll.
     */
    private fun Session.whileConnected(): Flow<Session?> =
        state.map { it == SessionState.Connected }
            .distinctUntilChanged()
            .map { connected -> if (connected) this else null }

    private fun SessionDiagnostics.poll(): Flow<DiagnosticsSnapshot> = flow {
        // On cancellation, emit or delay throws out of the loop and use closes the meter.
        meter().use {
            while (true) {
                emit(snapshot())
                delay(REFRESH_PERIOD)
            }
        }
    }

    companion object {
        const val REFRESH_HZ: Int = 15
        /**
         * One second divided by 15 gives about 66.7 ms between snapshots.
         */
        private val REFRESH_PERIOD: Duration = 1.seconds / REFRESH_HZ
    }
}
