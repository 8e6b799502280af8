/*
 * Waits for the first non-null pinned-channel collection of a server and emits one list copy of
 * it, ignoring later updates.
 */
package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.model.Server

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

// Emits a snapshot of the server's pinned channels.
internal suspend fun FlowCollector<List<Int>>.emitRoots(
  viewModel: ChannelTreeViewModel,
  server: Server,
) {
  emit(viewModel.repository.pinnedChannels.of(server.id).filterNotNull().first().toList())
}
