/*
 * Turns each incoming ServerState into a UserMenuState for one fixed session and forwards it
 * downstream.
 */
package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.model.ServerState
import kotlinx.coroutines.flow.FlowCollector

/** Collector für den Benutzermenü-Zustand. */
internal class UserMenuStateCollector(
    private val collector: FlowCollector<UserMenuState>,
    private val viewModel: ChannelTreeViewModel,
    private val session: Int,
) : FlowCollector<ServerState> {
    override suspend fun emit(value: ServerState) {
        // Emission suspends until the downstream collector has handled the mapped state.
        collector.emit(viewModel.userMenuStateOf(value, session))
    }
}
