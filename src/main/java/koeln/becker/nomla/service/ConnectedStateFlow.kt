/*
 * Exposes a session-state flow as a Boolean flow; each collection collects the source anew through
 * ConnectedStateCollector, so true means exactly Connected.
 */
package koeln.becker.nomla.service

import koeln.becker.nomla.mumble.session.SessionState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectedStateFlow(
    private val flow: Flow<SessionState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ConnectedStateCollector(collector))
    }
}
