package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.session.NomlaEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector für Ereignisse, die Benutzerstatistiken einer bestimmten Sitzung enthalten.
 *
 * @property collector Collector.
 * @property session Sitzungs-ID.
 */
internal class UserStatsSessionCollector(
    private val collector: FlowCollector<NomlaEvent.UserStatsReceived>,
    private val session: Int,
) : FlowCollector<NomlaEvent.UserStatsReceived> {
    override suspend fun emit(value: NomlaEvent.UserStatsReceived) {
        // Stats for other sessions are dropped silently; matching events are forwarded unchanged
        // and in arrival order.
        if (value.stats.session == session) {
            collector.emit(value)
        }
    }
}
