/*
 * Forwards the UserStats payload of each UserStatsReceived event into the given ProducerScope's
 * channel.
 */
package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.model.UserStats
import koeln.becker.nomla.mumble.session.NomlaEvent
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Sender für Benutzerstatistiken.
 *
 * @property scope Scope des Senders.
 */
internal class UserStatsSender(private val scope: ProducerScope<UserStats>) : FlowCollector<NomlaEvent.UserStatsReceived> {
    override suspend fun emit(value: NomlaEvent.UserStatsReceived) {
        // send suspends when the channel's buffer is full, which applies backpressure to the
        // upstream collection.
        scope.send(value.stats)
    }
}
