/*
 * Takes summaries and, if the session is connected at that moment, asks the service to render the
 * connected state; the summary value itself is not used.
 */
package koeln.becker.nomla.service

import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.session.SessionState
import koeln.becker.nomla.session.SelfSummary

import kotlinx.coroutines.flow.FlowCollector

internal class SelfSummaryCollector(
    private val session: Session,
    private val service: NomlaService,
) : FlowCollector<SelfSummary?> {
    override suspend fun emit(value: SelfSummary?) {
        if (session.state.value == SessionState.Connected) {
            service.renderSessionState(session, SessionState.Connected)
        }
    }
}
