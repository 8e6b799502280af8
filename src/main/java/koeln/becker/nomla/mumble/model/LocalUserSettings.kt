package koeln.becker.nomla.mumble.model

/**
 * Our own settings for other users, which the server never sees and which outlive a connection:
 * playback [volumes], locally [muted] users and [ignored] users (whose text messages are dropped).
 * All are keyed by [UserState.userKey]; a user missing from [volumes] plays at full volume.
 * [scope] names the server they belong to ([localVolumeScope]).
 */
data class LocalUserSettings(
    val volumes: Map<String, Float>,
    val muted: Set<String>,
    val ignored: Set<String>,
    val scope: String?,
)
