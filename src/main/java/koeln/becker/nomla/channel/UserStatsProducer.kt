/*
 * The session's events, cut down to UserStatsReceived, go with the user's session number into
 * UserStatsSessionFlow, whose collector UserStatsSender holds the producer scope.
 */
package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.model.UserStats
import koeln.becker.nomla.mumble.session.NomlaEvent
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.filterIsInstance

/** Sends the statistics that arrive for the user with this [session] into [channelFlow]. */
internal class UserStatsProducer(
    private val nomla : Session,
    private val session : Int,
    private val channelFlow : ProducerScope<UserStats>,
) {

    /**
     * Suspends until collecting ends, so run it inside the producer's own coroutine.
     */
    suspend fun collectUserStats() {
        UserStatsSessionFlow(nomla.events.filterIsInstance<NomlaEvent.UserStatsReceived>(), session)
            .collect(UserStatsSender(channelFlow))
    }
}
