package koeln.becker.nomla.mumble

import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.mumble.model.WhisperTarget
import koeln.becker.nomla.mumble.protocol.LocalInput
import koeln.becker.nomla.mumble.protocol.ServerCommands
import koeln.becker.nomla.mumble.session.VoiceTargets

/**
 * The [SessionActions] of a session. [commands] is null while the session is not synchronized,
 * and [model] while it is not connected; an action that finds what it needs missing is dropped
 * and told to the user through [refused]. [local] applies a local setting to the model, and
 * [voiceTargets] holds the whisper target.
 */
internal class DefaultSessionActions(
    private val model: () -> ServerState?,
    private val commands: () -> ServerCommands?,
    private val local: (LocalInput) -> Unit,
    private val refused: () -> Unit,
    private val voiceTargets: VoiceTargets,
) : SessionActions {

    override fun sendChannelTextMessage(channelId: Int, message: String, tree: Boolean) {
        command { it.sendChannelTextMessage(channelId, message, tree) }
    }

    override fun sendUserTextMessage(session: Int, message: String) {
        command { it.sendUserTextMessage(session, message) }
    }

    override fun setSelfMuteDeafState(mute: Boolean, deaf: Boolean) {
        command { it.setSelfMuteDeafState(mute, deaf) }
    }

    override fun createChannel(parent: Int, name: String, description: String, position: Int, temporary: Boolean) {
        command { it.createChannel(parent, name, description, position, temporary) }
    }

    override fun moveUser(session: Int, channel: Int) {
        command { it.moveUser(session, channel) }
    }

    override fun requestUserStats(session: Int) {
        command { it.requestUserStats(session) }
    }

    override fun setLocalVolume(session: Int, volume: Float) {
        applyLocal(LocalInput.Volume(session, volume))
    }

    override fun setLocalMute(session: Int, muted: Boolean) {
        applyLocal(LocalInput.Mute(session, muted))
    }

    override fun setLocalIgnore(session: Int, ignored: Boolean) {
        applyLocal(LocalInput.Ignore(session, ignored))
    }

    override val whisperTarget: WhisperTarget?
        get() = voiceTargets.whisperTarget

    override val isWhisperActive: Boolean
        get() = voiceTargets.isWhisperActive

    override fun whisperTo(target: WhisperTarget, activate: Boolean): Boolean {
        // The target must be registered with the server before our voice may go to it.
        val serverCommands = commands() ?: return false.also { refused() }
        return voiceTargets.whisperTo(target, activate, serverCommands)
    }

    override fun setWhisperActive(active: Boolean) {
        voiceTargets.setWhisperActive(active)
    }

    override fun stopWhispering() {
        voiceTargets.stopWhispering()
    }

    private inline fun command(send: (ServerCommands) -> Unit) {
        commands()?.let(send) ?: refused()
    }

    /** Local settings are kept per user in the model, so a user it does not hold gets none. */
    private fun applyLocal(input: LocalInput) {
        if (model()?.user(input.session) != null) local(input) else refused()
    }
}
