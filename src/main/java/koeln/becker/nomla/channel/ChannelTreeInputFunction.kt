/*
 * Bundles a server model, root channel ids, expansion flags and the user-count switch into one
 * tree input, as a four-argument suspend function value.
 */
package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.model.ServerState

internal object ChannelTreeInputFunction : suspend (ServerState?, List<Int>, Map<Int, Boolean>, Boolean) -> ChannelTreeViewModel.TreeInput {
    override suspend operator fun invoke(
        model: ServerState?,
        roots: List<Int>,
        expanded: Map<Int, Boolean>,
        showUserCount: Boolean,
    ): ChannelTreeViewModel.TreeInput {
        // A null model is passed through unchanged; the map collector later turns it into a null
        // tree.
        return ChannelTreeViewModel.TreeInput(model, roots, expanded, showUserCount)
    }
}
