package koeln.becker.nomla.servers

import android.app.Application

import koeln.becker.nomla.Settings
import koeln.becker.nomla.db.PublicServer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** A server's host and port, which [ServerPings] keys its answers by. */
data class ServerAddress(val host: String, val port: Int)

val PublicServer.address: ServerAddress
    get() = ServerAddress(ip, port)

/**
 * The pings of the servers a list shows: [ping] asks each of them once, in [scope], and [pings]
 * holds the answers. Nothing is sent while [allowed] is false.
 */
class ServerPings(
    private val scope: CoroutineScope,
    private val allowed: () -> Boolean,
    private val pinger: ServerPinger,
) {
    private val _pings = MutableStateFlow<Map<ServerAddress, ServerPing?>>(emptyMap())

    /**
     * The answer of each listed server pinged so far; null for one that is unreachable. A server
     * still being pinged has no entry.
     */
    val pings: StateFlow<Map<ServerAddress, ServerPing?>> = _pings.asStateFlow()

    private var round: Job? = null

    /** Pings each of [servers], dropping the answers for the list before; does nothing while pings are not allowed. */
    fun ping(servers: Collection<ServerAddress>) {
        round?.cancel()
        _pings.value = emptyMap()
        if (!allowed()) return
        round = scope.launch {
            for (server in servers) {
                launch {
                    val ping = pinger.ping(server.host, server.port)
                    _pings.update { it + (server to ping) }
                }
            }
        }
    }
}

/** Whether servers may be pinged: not while Tor is on, as the UDP pings would go around it. */
fun Application.pingsAllowed(): () -> Boolean {
    val settings = Settings.getInstance(this)
    return { !settings.isTorEnabled }
}
