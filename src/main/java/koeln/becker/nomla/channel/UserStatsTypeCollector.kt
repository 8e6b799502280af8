/*
 * Passes only UserStatsReceived events on to a typed collector and silently drops every other
 * value.
 */
package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.session.NomlaEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector für Ereignisse, die Benutzerstatistiken enthalten.
 *
 * @property collector Collector.
 */
internal class UserStatsTypeCollector(private val collector: FlowCollector<NomlaEvent.UserStatsReceived>) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        // The is-check smart-casts value, so no explicit cast is needed before emitting.
        if (value is NomlaEvent.UserStatsReceived) {
            collector.emit(value)
        }
    }
}
