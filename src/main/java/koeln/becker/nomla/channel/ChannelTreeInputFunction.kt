package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.model.ServerState

/**
 * Arguments are passed through in order, so the caller's combine order decides each field.
 */
internal object ChannelTreeInputFunction : suspend (ServerState?, List<Int>, Map<Int, Boolean>, Boolean) -> ChannelTreeViewModel.TreeInput {
    override suspend operator fun invoke(
        p1: ServerState?,
        p2: List<Int>,
        p3: Map<Int, Boolean>,
        p4: Boolean,
    ): ChannelTreeViewModel.TreeInput {
        return ChannelTreeViewModel.TreeInput(p1, p2, p3, p4)
    }
}
