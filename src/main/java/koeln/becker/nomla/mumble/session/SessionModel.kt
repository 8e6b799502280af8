package koeln.becker.nomla.mumble.session

import koeln.becker.nomla.mumble.audio.PlaybackParams
import koeln.becker.nomla.mumble.model.LocalUserSettings
import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.mumble.net.NomlaConnection
import koeln.becker.nomla.mumble.protocol.ModelHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the latest published [ServerState] of a session.
 *
 * [attach] creates the session's [ModelHandler], wired to a [SnapshotPublisher] that forwards posted
 * work to the [NomlaConnection] and publishes snapshots into [state]. A publish is ignored unless it
 * comes from the currently attached handler; [playbackParams] is recomputed whenever the published
 * users map is a different instance. [detach] keeps the final local-user settings for the next
 * session and resets [state] to null.
 */
public class SessionModel(localUsers: LocalUserSettings) {

    private val mutableState: MutableStateFlow<ServerState?> = MutableStateFlow(null)

    /** Latest published snapshot; null before `attach` and after `detach`. */
    public val state: StateFlow<ServerState?> = mutableState.asStateFlow()

    /** The current value of [state]. */
    public val value: ServerState?
        get() = mutableState.value

    /**
     * The current parameter snapshot; the default until the first published model lands after an
     * attach and again after `detach`.
     */
    @Volatile
    public var playbackParams: PlaybackParams = PlaybackParams.DEFAULT
        private set

    /** The active session's handler; null when detached. */
    @Volatile
    public var handler: ModelHandler? = null
        private set

    private val lock = Any() // guards publishing and detaching

    /** Local-user settings that carry over across sessions; updated on every [detach]. */
    private var localUsers: LocalUserSettings = localUsers

    /**
     * Creates a [ModelHandler] for [connection], starting from an empty state with the carried-over
     * local-user settings, makes it the active handler and returns it.
     */
    public fun attach(
        connection: NomlaConnection,
        events: (NomlaEvent) -> Unit,
        requestAvatar: (Int) -> Unit,
    ): ModelHandler {
        val publisher = SnapshotPublisher(connection)
        val newHandler = ModelHandler(
            ServerState.empty(localUsers),
            events,
            publisher,
            requestAvatar,
        )
        // Must be set before the handler can publish, otherwise the lateinit read in publish
        // throws.
        publisher.handler = newHandler
        handler = newHandler
        return newHandler
    }

    /**
     * Captures the final model into [localUsers] (the next session's carry-over), nulls [handler],
     * and settles [state] at null. [playbackParams] resets to the default. Safe to call with no
     * active attachment.
     */
    public fun detach() {
        synchronized(lock) {
            // Read before the reset below, so the last published local settings survive into the
            // next attach; with nothing published, the previous carry-over stays.
            mutableState.value?.let { localUsers = it.local }
            handler = null
            mutableState.value = null
            playbackParams = PlaybackParams.DEFAULT
        }
    }

    /**
     * Publishes [state] changes on behalf of the connection, guarded to the handler it was created
     * for.
     */
    private inner class SnapshotPublisher(private val connection: NomlaConnection) : ModelHandler.Publisher {
        lateinit var handler: ModelHandler

        override fun post(block: () -> Unit) {
            connection.post(block)
        }

        /** Publishes [state] only while [handler] is still the attached one. */
        override fun publish(state: ServerState) {
            // Same lock as detach, so a publish either lands before the reset or sees handler null
            // and is skipped.
            synchronized(lock) {
                // Identity, not equality: a handler from an earlier attach, or any publish after
                // detach, is dropped so a stale session can't overwrite state.
                if (this@SessionModel.handler !== handler) return
                val previous = mutableState.value
                // Recomputing only on a new users map instance keeps unchanged snapshots cheap;
                // the first publish after attach always recomputes because previous is null.
                if (previous == null || previous.users !== state.users) {
                    playbackParams = PlaybackParams.of(state.users.values)
                }
                mutableState.value = state
            }
        }
    }
}
