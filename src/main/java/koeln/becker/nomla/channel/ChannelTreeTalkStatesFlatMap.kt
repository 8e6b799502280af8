package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.model.TalkState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Switches to the talk states of the current session, or to an empty map without a session.
 */
internal class ChannelTreeTalkStatesFlatMap : suspend (FlowCollector<Map<Int, TalkState>>, Session?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Map<Int, TalkState>>, session: Session?) {
        // Without a session, the flow emits one empty map and then completes.
        val flow: Flow<Map<Int, TalkState>> = session?.talkStates ?: flowOf(emptyMap())
        collector.emitAll(flow)
    }
}
