package koeln.becker.nomla.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Hand-over for server connection requests between the screens that start them and whoever
 * collects [requested].
 */
class ConnectRequests : ViewModel() {

    // Unlimited so requests made while nobody collects are all kept in order.
    private val requests = Channel<ServerRequest>(Channel.UNLIMITED)

    /**
     * Each request goes to exactly one collector, even when several collect.
     */
    val requested: Flow<ServerRequest> = requests.receiveAsFlow()

    fun request(request: ServerRequest) {
        // With unlimited capacity, trySend fails only after the channel is closed.
        requests.trySend(request)
    }
}
