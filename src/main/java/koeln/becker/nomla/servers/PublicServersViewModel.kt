package koeln.becker.nomla.servers

import android.app.Application
import java.io.IOException

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import koeln.becker.nomla.Settings
import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.db.PublicServer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The public list's state: the servers fetched by [load], the [filter] the user set and the servers' pings. */
class PublicServersViewModel(
    private val fetcher: PublicServerFetcher,
    pingsAllowed: () -> Boolean,
    pinger: ServerPinger,
) : ViewModel() {

    /** The fetched servers, or why they could not be fetched; null until a fetch ends. */
    private val _servers = MutableStateFlow<Result<List<PublicServer>>?>(null)
    val servers: StateFlow<Result<List<PublicServer>>?> = _servers.asStateFlow()

    val filter = MutableStateFlow(PublicServerFilter())

    /** Pings for the fetched servers (see [ServerPings]). */
    val pings = ServerPings(viewModelScope, pingsAllowed, pinger)

    /** Fetches the list again, then pings its servers. */
    fun load() {
        _servers.value = null
        viewModelScope.launch {
            _servers.value = try {
                Result.success(fetcher.fetch().also { list -> pings.ping(list.map { it.address }) })
            } catch (e: IOException) {
                Result.failure(e)
            }
        }
    }

    companion object {
        fun create(app: Application): PublicServersViewModel {
            val parts = AppContainer.of(app).parts
            return PublicServersViewModel(parts.newPublicServerFetcher(), app.pingsAllowed(), parts.newServerPinger()).apply {
                // The list would be fetched around Tor, so not while it is on.
                if (!Settings.getInstance(app).isTorEnabled) load()
            }
        }
    }
}
