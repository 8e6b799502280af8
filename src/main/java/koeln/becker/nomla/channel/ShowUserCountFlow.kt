package koeln.becker.nomla.channel

import koeln.becker.nomla.Settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every upstream string to the current show-user-count setting.
 */
internal class ShowUserCountFlow(
  private val flow: Flow<String>,
  private val settings: Settings,
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    flow.collect(ShowUserCountCollector(collector, settings))
  }
}
