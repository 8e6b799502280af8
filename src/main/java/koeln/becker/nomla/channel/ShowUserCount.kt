/*
 * Emits the show-user-count setting as read at the moment of the call.
 */
package koeln.becker.nomla.channel

import koeln.becker.nomla.Settings

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Boolean>.emitShowUserCount(settings: Settings) {
  emit(settings.shouldShowUserCount)
}
