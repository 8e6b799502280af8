package koeln.becker.nomla.mumble.session

import koeln.becker.nomla.mumble.model.Message
import koeln.becker.nomla.mumble.model.UserStats
import koeln.becker.nomla.mumble.protobuf.Mumble
import koeln.becker.nomla.mumble.util.VoiceTargetMode

/** What a session tells the app besides its state and model: see [SessionEvents]. */
public sealed interface NomlaEvent {

    public enum class Level { INFO, WARNING, ERROR }

    /** A line for the user at a [level]; INFO ones are dropped before the session is synchronized. */
    public sealed interface Notice : NomlaEvent {
        val level: Level
    }

    public data class LogMessage(override val level: Level, val message: String) : Notice

    /** The voice target we talk to changed. */
    public data class VoiceTargetChanged(val mode: VoiceTargetMode) : NomlaEvent

    /** A chat message reached us. */
    public data class TextMessage(val message: Message) : NomlaEvent

    /** Our own user's state on the server changed (mute, deafen, channel). */
    public data object SelfStateChanged : NomlaEvent

    /** The server refused an action of ours. */
    public data class PermissionDenied(
        val type: Mumble.PermissionDenied.DenyType,
        val reason: String?,
        val permission: Int,
        val channelId: Int,
        val name: String?,
    ) : NomlaEvent

    /** The statistics of a user that we asked the server for. */
    public data class UserStatsReceived(val session: Int, val stats: UserStats) : NomlaEvent
}
