package koeln.becker.nomla.mumble

import koeln.becker.nomla.mumble.diagnostics.SessionDiagnostics
import koeln.becker.nomla.mumble.model.Latency
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.model.ServerInfo
import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.mumble.model.TalkState
import koeln.becker.nomla.mumble.session.NomlaEvent
import koeln.becker.nomla.mumble.session.SessionConfig
import koeln.becker.nomla.mumble.session.SessionState
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One voice session with one server, as the app sees it: what it is connected to and how far
 * ([state]), what the server holds ([model]), who talks ([talkStates]), what happens ([events]),
 * and the ways to act on it ([actions], [audio]).
 *
 * All members are called on the main thread.
 */
public interface Session {
    /** The config the session runs with; [configure] replaces it. */
    public val config: SessionConfig

    /** Connecting, connected, losing and regaining the connection, and why it ended. */
    public val state: StateFlow<SessionState>

    /** The server's channels and users; null while not connected. */
    public val model: StateFlow<ServerState?>

    /** The users talking now, by session id; users not talking are left out. */
    public val talkStates: StateFlow<Map<Int, TalkState>>

    /** Chat messages, refusals, user statistics and notices for the user. */
    public val events: SharedFlow<NomlaEvent>

    /** Live metering and recordings of the voice path. */
    public val diagnostics: SessionDiagnostics

    /** The server of [config] that the session connects to. */
    public val targetServer: Server?

    /** What the server told about itself; null until the handshake is done. */
    public val serverInfo: ServerInfo?

    /** Round-trip times to the server; null while not connected. */
    public val latency: Latency?

    /** Commands to the server and local settings for its users. */
    public val actions: SessionActions

    /** The voice: route, devices and push-to-talk. */
    public val audio: AudioControls

    /** Connects to [targetServer]; ignored while connecting or connected. */
    public fun connect()

    /** Ends the session, or a reconnect in progress; the state becomes Disconnected with no reason. */
    public fun disconnect()

    /** Gives up a pending reconnect; the state becomes Disconnected with the loss's reason. */
    public fun cancelReconnect()

    /** Disconnects and frees everything; the session cannot be used after it. */
    public fun close()

    /**
     * Applies [config] to the live session. Returns true when its connection settings changed,
     * which take effect only after a reconnect.
     */
    public fun configure(config: SessionConfig): Boolean
}
