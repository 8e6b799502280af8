package koeln.becker.nomla.session

import android.content.Context
import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.chat.SessionChat
import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.session.SessionConfig
import koeln.becker.nomla.mumble.session.SessionState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/**
 * Holds the current [Session]: [connect] replaces it with a new one made by [newSession] and
 * starts the service through [startService]. The [chat] follows the current session.
 *
 * Used on the main thread, as [Session] is.
 */
class SessionManager(
    private val newSession: (SessionConfig) -> Session,
    private val startService: () -> Unit,
    val chat: SessionChat,
) {
    private val mutableSession = MutableStateFlow<Session?>(null)

    /** The current session; null before the first [connect]. */
    val session: StateFlow<Session?> = mutableSession.asStateFlow()

    /** The state of the current session; Disconnected while there is none. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val state: Flow<SessionState> = session.flatMapLatest { it?.state ?: flowOf(DISCONNECTED) }

    val currentState: SessionState
        get() = session.value?.state?.value ?: DISCONNECTED

    /** The current session while it is connected. */
    val connected: Session?
        get() = session.value?.takeIf { it.isConnected() }

    /** Whether the current session connects, is connected or reconnects. */
    val isActive: Boolean
        get() = currentState !is SessionState.Disconnected

    /** Whether a screen of the app is visible; the screens set it. */
    val appVisible = MutableStateFlow(false)

    /** Whether a screen shows a connection error; the screens set it. */
    val errorShown = MutableStateFlow(false)

    init {
        chat.follow(session)
    }

    /** Closes the current session and connects a new one with [config]. */
    fun connect(config: SessionConfig) {
        session.value?.close()
        val next = newSession(config)
        mutableSession.value = next
        startService()
        next.connect()
    }

    fun disconnect() {
        session.value?.disconnect()
    }

    fun cancelReconnect() {
        session.value?.cancelReconnect()
    }

    companion object {
        private val DISCONNECTED = SessionState.Disconnected()

        /** The app's session manager, which its container holds. */
        fun get(context: Context): SessionManager = AppContainer.of(context).sessionManager
    }
}

/** The name of the server the session connects to, or its host when it has no name. */
fun Session.getServerName(): String? = targetServer?.let { server -> server.name.ifBlank { server.host } }

fun Session.isConnected(): Boolean = state.value == SessionState.Connected
