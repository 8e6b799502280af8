package koeln.becker.nomla.chat

import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.mumble.session.NomlaEvent
import koeln.becker.nomla.mumble.session.SessionState
import koeln.becker.nomla.session.getServerName
import koeln.becker.nomla.util.collectEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** One line of the chat log: a message with its [sender], or a notice, which has none. [text] may be HTML. */
data class ChatLine(val timeMillis: Long, val sender: String?, val text: String)

/**
 * The chat log of the current session: its messages, and notices made by the [formatter] from its
 * events, its state and the changes of the users in our channel. A new session starts a new log.
 * Runs on the main thread in [scope].
 */
class SessionChat(private val formatter: NoticeFormatter, private val scope: CoroutineScope) {
    private val mutableLines = MutableStateFlow<List<ChatLine>>(emptyList())

    val lines: StateFlow<List<ChatLine>> = mutableLines.asStateFlow()

    /** The last text given to [warnOnce]. */
    private var lastWarning: String? = null

    /** Follows the session [sessions] holds, from now on. */
    fun follow(sessions: StateFlow<Session?>) {
        scope.launch(Dispatchers.Main.immediate, CoroutineStart.UNDISPATCHED) {
            sessions.collectLatest { session ->
                mutableLines.value = emptyList()
                if (session != null) follow(session)
            }
        }
    }

    /** Adds [text] as a notice unless it is the warning added last. */
    fun warnOnce(text: String) {
        if (text == lastWarning) return
        lastWarning = text
        add(null, text)
    }

    private suspend fun follow(session: Session) = coroutineScope {
        collectEvents(this, session, ::onEvent)
        launch {
            var previous: SessionState? = null
            session.state.collect { state ->
                if (state == SessionState.Connected) {
                    add(null, formatter.connected(session.getServerName()))
                } else if (state is SessionState.Disconnected && previous != null && previous !is SessionState.Disconnected) {
                    add(null, formatter.disconnected(state.reason))
                }
                previous = state
            }
        }
        launch {
            var previous: ServerState? = null
            session.model.collect { model ->
                val before = previous
                previous = model
                if (before?.self != null && model?.self != null) onUsersChanged(before, model)
            }
        }
    }

    private fun onEvent(event: NomlaEvent) {
        when (event) {
            is NomlaEvent.TextMessage -> add(formatter.senderName(event.message), event.message.message)
            is NomlaEvent.LogMessage -> add(null, event.message)
            is NomlaEvent.PermissionDenied -> add(null, formatter.permissionDenied(event))
            else -> Unit
        }
    }

    /** Joins and leaves of our channel, and mute and recording changes of the users in it. */
    private fun onUsersChanged(before: ServerState, after: ServerState) {
        val channel = after.self!!.channel
        // When we moved ourselves, the users of the new channel did not join it.
        val sameChannel = before.self!!.channel == channel
        for (user in after.users.values) {
            val was = before.user(user.session)
            val self = user.session == after.selfSession
            if (sameChannel && !self && user.channel == channel && was?.channel != channel) {
                add(null, formatter.joinedChannel(user))
            }
            if (was == null || user.channel != channel) continue
            if (was.isSelfMuted != user.isSelfMuted || was.isSelfDeafened != user.isSelfDeafened) {
                add(null, formatter.muteChanged(user, self))
            }
            if (was.isRecording != user.isRecording) add(null, formatter.recordingChanged(user, self))
        }
        if (!sameChannel) return
        for (user in before.users.values) {
            if (user.channel == channel && after.user(user.session)?.channel != channel) add(null, formatter.leftChannel(user))
        }
    }

    /** Empties the log. */
    fun clear() {
        mutableLines.value = emptyList()
    }

    /** Adds a line: a message from [sender], or a notice when it is null. */
    fun add(sender: String?, text: String) {
        mutableLines.update { it + ChatLine(System.currentTimeMillis(), sender, text) }
    }
}
