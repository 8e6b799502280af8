package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.mumble.session.SessionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Switches to the server model of the current session while it is connected, or to a single null
 * without a session.
 */
internal class ChannelTreeSessionFlatMap : suspend (FlowCollector<ServerState?>, Session?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<ServerState?>, session: Session?) {
        val flow: Flow<ServerState?> =
            if (session == null) flowOf(null) else combine(session.state, session.model, ChannelTreeModelCombiner)
        collector.emitAll(flow)
    }

    // Pairs the session state with its server model
    private object ChannelTreeModelCombiner : suspend (SessionState, ServerState?) -> ServerState? {
        /**
         * The model while [state] is Connected, otherwise null (see [connectedServerState]).
         */
        override suspend fun invoke(state: SessionState, model: ServerState?): ServerState? = connectedServerState(state, model)
    }
}
