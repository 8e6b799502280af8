package koeln.becker.nomla.channel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each tree input into a channel tree, or null while there is no server model.
 */
internal class ChannelTreeMapCollector(
    private val collector: FlowCollector<ChannelTree?>,
) : FlowCollector<ChannelTreeViewModel.TreeInput> {
    override suspend fun emit(value: ChannelTreeViewModel.TreeInput) {
        val model = value.model
        // The tree's current channel stays null when the model has no self.
        val tree = if (model != null) {
            ChannelTree(
                channelRows(model, value.roots, value.expanded, value.showUserCount),
                model.self?.channel,
            )
        } else {
            // A missing model gives a null tree, not an empty one. This keeps "no server" apart
            // from "no channels".
            null
        }
        collector.emit(tree)
    }
}
