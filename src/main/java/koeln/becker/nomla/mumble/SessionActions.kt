package koeln.becker.nomla.mumble

import koeln.becker.nomla.mumble.model.WhisperTarget

/**
 * What the user can do in a session: commands to the server, and local settings for other users
 * that the server never sees. Commands are dropped while the session is not synchronized.
 */
public interface SessionActions {
    /** Sends [message] (HTML) to the channel, or with [tree] to the channel and all below it. */
    public fun sendChannelTextMessage(channelId: Int, message: String, tree: Boolean)

    /** Sends [message] (HTML) to the user with this [session] alone. */
    public fun sendUserTextMessage(session: Int, message: String)

    /** Mutes or deafens ourselves, as everyone on the server sees it. */
    public fun setSelfMuteDeafState(mute: Boolean, deaf: Boolean)

    /** Asks the server to create a channel below [parent]. */
    public fun createChannel(parent: Int, name: String, description: String, position: Int, temporary: Boolean)

    /** Asks the server to move the user with this [session] into [channel]; with our own session, joins it. */
    public fun moveUser(session: Int, channel: Int)

    /** Asks for the statistics of the user with this [session]; they arrive as an event. */
    public fun requestUserStats(session: Int)

    /** Plays the user with this [session] at [volume] (1 is unchanged), here only. */
    public fun setLocalVolume(session: Int, volume: Float)

    /** Mutes the user with this [session] here only. */
    public fun setLocalMute(session: Int, muted: Boolean)

    /** Drops the text messages of the user with this [session]. */
    public fun setLocalIgnore(session: Int, ignored: Boolean)

    /** The target armed for whispering or shouting, or null. */
    public val whisperTarget: WhisperTarget?

    /** True while our voice goes to [whisperTarget]. */
    public val isWhisperActive: Boolean

    /**
     * Arms [target] for whispering, in place of the one armed before; with [activate] our voice
     * goes to it at once. Returns false when it could not be registered with the server.
     */
    public fun whisperTo(target: WhisperTarget, activate: Boolean): Boolean

    /** Switches our voice between the armed whisper target and normal talk. */
    public fun setWhisperActive(active: Boolean)

    /** Disarms the whisper target and returns to normal talk. */
    public fun stopWhispering()
}
