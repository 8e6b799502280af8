/*
 * Ignores the content of each upstream string and reads the setting again, so every upstream
 * emission sends the current value downstream.
 */
package koeln.becker.nomla.channel

import koeln.becker.nomla.Settings

import kotlinx.coroutines.flow.FlowCollector

internal class ShowUserCountCollector(
  private val collector: FlowCollector<Boolean>,
  private val settings: Settings,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    collector.emitShowUserCount(settings)
  }
}
