package koeln.becker.nomla.channel

import koeln.becker.nomla.Settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the current show-user-count setting at start, then again for every upstream string.
 */
internal class ShowUserCountFlow(
  private val flow: Flow<String>,
  private val settings: Settings,
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    // Without a first value, a combine over this flow would wait for a change of the setting.
    collector.emitShowUserCount(settings)
    flow.collect(ShowUserCountCollector(collector, settings))
  }
}
