/*
 * Passes every string the collected flow emits straight to the service's onPreferenceChanged,
 * without filtering.
 */
package koeln.becker.nomla.service

import kotlinx.coroutines.flow.FlowCollector

internal class PreferenceChangedCollector(
	private val service: NomlaService,
) : FlowCollector<String> {
	override suspend fun emit(value: String) {
		service.onPreferenceChanged(value)
	}
}
