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
    override suspend fun invoke(p1: FlowCollector<ServerState?>, p2: Session?) {
        val flow: Flow<ServerState?> =
            if (p2 == null) flowOf(null) else combine(p2.state, p2.model, ChannelTreeModelCombiner)
        p1.emitAll(flow)
    }

    // Pairs the session state with its server model
    private object ChannelTreeModelCombiner : suspend (SessionState, ServerState?) -> ServerState? {
        /**
         * The model while [p1] is Connected, otherwise null (see [connectedServerState]).
         */
        override suspend fun invoke(p1: SessionState, p2: ServerState?): ServerState? = connectedServerState(p1, p2)
    }
}
