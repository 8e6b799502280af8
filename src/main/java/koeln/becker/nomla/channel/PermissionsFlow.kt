/*
 * Derives one channel's permission values from a server-state flow, running the upstream again on
 * each collect and mapping every state through PermissionsCollector.
 */
package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.model.ServerState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PermissionsFlow(
  private val flow: Flow<ServerState?>,
  private val channel: Int,
) : Flow<Int> {
  override suspend fun collect(collector: FlowCollector<Int>) {
    flow.collect(PermissionsCollector(collector, channel))
  }
}
