/*
 * For each incoming server state, forwards the permission value of one channel, or 0 when the
 * state is null.
 */
package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.model.ServerState

import kotlinx.coroutines.flow.FlowCollector

internal class PermissionsCollector(
  private val collector: FlowCollector<Int>,
  private val channel: Int,
) : FlowCollector<ServerState?> {
  override suspend fun emit(value: ServerState?) {
    collector.emit(value?.permissionsIn(channel) ?: 0)
  }
}
