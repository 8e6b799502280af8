/*
 * Adapts a Boolean collector to take session states, sending true only for Connected and false for
 * any other state.
 */
package koeln.becker.nomla.service

import koeln.becker.nomla.mumble.session.SessionState

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectedStateCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<SessionState> {
    override suspend fun emit(value: SessionState) {
        collector.emit(value == SessionState.Connected)
    }
}
