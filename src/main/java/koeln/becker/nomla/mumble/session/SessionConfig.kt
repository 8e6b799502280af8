package koeln.becker.nomla.mumble.session

import koeln.becker.nomla.mumble.audio.AudioSettings

/**
 * Everything needed to connect and configure a session, captured as one immutable value.
 *
 * Only a change of [connection] requires a reconnect (see [needsReconnectAfter]); the other
 * fields can be applied to a live session.
 */
public data class SessionConfig(
    /** Everything needed to establish a session; a change requires a reconnect. */
    val connection: ConnectionConfig = ConnectionConfig(),
    /** Audio settings. */
    val audio: AudioSettings = AudioSettings(),
    /** Per-user volumes by user key. */
    val localVolumes: Map<String, Float> = emptyMap(),
    /** Whether to reconnect automatically after an unexpected disconnect. Off by default. */
    val autoReconnect: Boolean = false,
    /** Server access-token passwords. */
    val accessTokens: List<String> = emptyList(),
) {
    /**
     * True when switching from [previous] to this config requires a reconnect, i.e. when the
     * [connection] differs.
     */
    internal fun needsReconnectAfter(previous: SessionConfig): Boolean = connection != previous.connection
}
