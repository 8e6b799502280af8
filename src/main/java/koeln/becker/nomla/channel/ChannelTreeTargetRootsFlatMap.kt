/*
 * Supplies the current session's root channel ids as a flow. With a target server, an empty list
 * comes first, then the roots the view model loads. Without a session or target server, a single
 * empty list is emitted.
 */
package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.Session
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart

/**
 * Switches to the root channels of the session's target server, starting with an empty list.
 */
internal class ChannelTreeTargetRootsFlatMap(
    private val viewModel: ChannelTreeViewModel,
) : suspend (FlowCollector<List<Int>>, Session?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<Int>>, session: Session?) {
        val targetServer = session?.targetServer
        val flow: Flow<List<Int>> = if (targetServer != null) {
            // The empty list is emitted before loadRoots runs, so downstream gets roots at once
            // while loading is still pending.
            flow<List<Int>> { emit(viewModel.loadRoots(targetServer)) }.onStart(ChannelTreeRootsOnStart())
        } else {
            flowOf(emptyList())
        }
        collector.emitAll(flow)
    }
}
