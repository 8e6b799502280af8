/*
 * Hides the service's reconnect prompt each time the collected flow emits true; false emissions
 * change nothing.
 */
package koeln.becker.nomla.service

import kotlinx.coroutines.flow.FlowCollector

internal class ReconnectPromptCollector(
	private val service: NomlaService,
) : FlowCollector<Boolean> {
	override suspend fun emit(value: Boolean) {
		if (value) service.hideReconnectPrompt()
	}
}
