/*
 * Maps each source tree input to a channel tree, or to null when there is no model, by collecting
 * the source through a wrapping collector.
 */
package koeln.becker.nomla.channel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelTreeMapFlow(
    private val source: Flow<ChannelTreeViewModel.TreeInput>,
) : Flow<ChannelTree?> {
    override suspend fun collect(collector: FlowCollector<ChannelTree?>) {
        source.collect(ChannelTreeMapCollector(collector))
    }
}
