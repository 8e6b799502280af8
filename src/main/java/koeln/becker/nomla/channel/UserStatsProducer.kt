package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.model.UserStats
import koeln.becker.nomla.mumble.session.NomlaEvent
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance

private class UserStatsProducer(
    private val nomla : Session,
    private val session : Int,
    private val channelFlow : ProducerScope<UserStats>,
) {

    suspend fun collectUserStats() {
        // Only stats for this session are forwarded; send suspends while the channel is full, so
        // event collection waits for the consumer.
        nomla.events
            .filterIsInstance<NomlaEvent.UserStatsReceived>()
            .filter { it.session == session }
            .collect { channelFlow.send(it.stats) }
    }
}
