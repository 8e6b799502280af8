package koeln.becker.nomla.mumble.model

import com.google.protobuf.ByteString
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf

/** The local volume of a user we did not turn up or down. */
internal const val FULL_VOLUME = 1f

/**
 * A user on the server: the server's state of them (mute and deafen flags set by an admin, by the
 * user, or by the server's suppression) and our local settings for them ([localVolume],
 * [isLocalMuted], [isLocalIgnored], kept in [LocalUserSettings] under [userKey]).
 */
data class UserState(
    val session: Int,
    val name: String,
    /** The id of the channel the user is in. */
    val channel: Int,
    /** The hash of the user's certificate; null for a user without one. */
    val hash: String? = null,
    val isMuted: Boolean = false,
    val isDeafened: Boolean = false,
    val isSuppressed: Boolean = false,
    val isSelfMuted: Boolean = false,
    val isSelfDeafened: Boolean = false,
    val isRecording: Boolean = false,
    /** The avatar image as the server sent it; null while unknown or when the user has none. */
    val texture: ByteString? = null,
    /** The user's comment (HTML) as the server sent it; null when they have none or it came as a hash only. */
    val comment: String? = null,
    /** The ids of the channels the user listens to besides their own. */
    val listeningChannels: PersistentSet<Int> = persistentSetOf(),
    val localVolume: Float = FULL_VOLUME,
    val isLocalMuted: Boolean = false,
    val isLocalIgnored: Boolean = false,
) {
    /**
     * The key of our local settings for this user: the certificate [hash] when the user has one,
     * which follows them across names and sessions; otherwise the [name].
     */
    val userKey: String
        get() = hash ?: name
}
