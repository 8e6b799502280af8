/*
 * Dismisses the service's chat alerts whenever the collected flow emits true, and ignores false.
 */
package koeln.becker.nomla.service

import kotlinx.coroutines.flow.FlowCollector

internal class ChatAlertsCollector(
	private val service: NomlaService,
) : FlowCollector<Boolean> {
	override suspend fun emit(value: Boolean) {
		if (value) service.chatAlerts.dismiss()
	}
}
