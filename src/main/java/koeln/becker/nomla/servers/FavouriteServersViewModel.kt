package koeln.becker.nomla.servers

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.model.Server

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The favourites list's state: it loads on [reload], and updates optimistically when a server is removed. */
class FavouriteServersViewModel(
    private val repository: NomlaRepository,
    pingsAllowed: () -> Boolean,
    pinger: ServerPinger = ServerPinger(),
) : ViewModel() {

    /**
     * Null until the first reload completes, which keeps "not loaded" distinct from an empty list.
     */
    private val _servers = MutableStateFlow<List<Server>?>(null)
    val servers: StateFlow<List<Server>?> = _servers.asStateFlow()

    /** Pings for the listed servers (see [ServerPings]). */
    val pings = ServerPings(viewModelScope, pingsAllowed, pinger)

    fun reload() {
        viewModelScope.launch { _servers.value = repository.io { servers } }
    }

    /** Remove [server] — optimistically at once, persisting the deletion in the background. */
    fun delete(server: Server) {
        // Before any load the list stays null; minus drops only the first entry equal to server.
        _servers.update { current -> current?.minus(server) }
        // The list is not re-read afterwards, so the trimmed copy stands until the next reload.
        repository.launchIo { removeServer(server) }
    }

    companion object {
        fun create(app: Application): FavouriteServersViewModel =
            FavouriteServersViewModel(NomlaRepository.get(app), app.pingsAllowed(), AppContainer.of(app).parts.newServerPinger())
    }
}
