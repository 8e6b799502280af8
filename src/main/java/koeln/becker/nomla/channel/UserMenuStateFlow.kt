/*
 * Exposes a ServerState flow as a flow of UserMenuState for one session. Nothing runs until
 * collect is called, and each collect starts a new upstream collection.
 */
package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.model.ServerState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Fluss für Änderungen des Zustands des Benutzermenüs. */
internal class UserMenuStateFlow(
    private val flow: Flow<ServerState>,
    private val viewModel: ChannelTreeViewModel,
    private val session: Int,
) : Flow<UserMenuState> {
    override suspend fun collect(collector: FlowCollector<UserMenuState>) {
        flow.collect(UserMenuStateCollector(collector, viewModel, session))
    }
}
