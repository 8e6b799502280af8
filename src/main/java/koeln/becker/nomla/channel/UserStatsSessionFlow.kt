package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.session.NomlaEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Fluss von Ereignissen, die Benutzerstatistiken einer bestimmten Sitzung enthalten.
 *
 * @property flow Fluss, der gefiltert werden soll.
 * @property session Sitzungs-ID.
 */
internal class UserStatsSessionFlow(
    private val flow: Flow<NomlaEvent.UserStatsReceived>,
    private val session: Int,
) : Flow<NomlaEvent.UserStatsReceived> {
    override suspend fun collect(collector: FlowCollector<NomlaEvent.UserStatsReceived>) {
        // Each collection gets its own filtering collector, so several collectors can share one
        // source without sharing state.
        flow.collect(UserStatsSessionCollector(collector, session))
    }
}
