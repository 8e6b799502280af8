package koeln.becker.nomla.channel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits an empty root channel list before the roots of the target server arrive.
 */
internal class ChannelTreeRootsOnStart : suspend (FlowCollector<List<Int>>) -> Unit {
    /**
     * Runs before the upstream flow, so collectors see no roots while they load.
     */
    override suspend fun invoke(collector: FlowCollector<List<Int>>) {
        collector.emit(emptyList())
    }
}
