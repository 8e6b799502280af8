package koeln.becker.nomla.mumble.protocol

import com.google.protobuf.MessageLite
import koeln.becker.nomla.mumble.net.TcpMessageType
import koeln.becker.nomla.mumble.protobuf.Mumble
import koeln.becker.nomla.mumble.util.MumbleVersion

/**
 * The control messages the client sends to the server, each handed to [send] with its type.
 * Messages about our own user carry no session: the server applies them to the sender.
 */
public class ServerCommands(private val send: (MessageLite, TcpMessageType) -> Unit) {

    /** Introduces the client (Version), then logs in (Authenticate) with Opus as its codec. */
    public fun handshake(clientName: String, osVersion: String, username: String, password: String?, tokens: List<String>) {
        send(
            Mumble.Version.newBuilder()
                .setVersionV1(MumbleVersion.v2ToV1(MumbleVersion.CLIENT_V2))
                .setVersionV2(MumbleVersion.CLIENT_V2)
                .setRelease(clientName)
                .setOs(OS)
                .setOsVersion(osVersion)
                .build(),
            TcpMessageType.Version,
        )
        val authenticate = Mumble.Authenticate.newBuilder()
            .setUsername(username)
            .addAllTokens(tokens)
            .setOpus(true)
        password?.let { authenticate.setPassword(it) }
        send(authenticate.build(), TcpMessageType.Authenticate)
    }

    /** Replaces the access tokens of a live session: an Authenticate that holds only them. */
    public fun sendAccessTokens(tokens: List<String>) {
        send(Mumble.Authenticate.newBuilder().addAllTokens(tokens).build(), TcpMessageType.Authenticate)
    }

    /** Sends [message] (HTML) to the channel, or with [tree] to the channel and all below it. */
    public fun sendChannelTextMessage(channelId: Int, message: String, tree: Boolean) {
        val text = Mumble.TextMessage.newBuilder().setMessage(message)
        if (tree) text.addTreeId(channelId) else text.addChannelId(channelId)
        send(text.build(), TcpMessageType.TextMessage)
    }

    /** Sends [message] (HTML) to the user with this [session] alone. */
    public fun sendUserTextMessage(session: Int, message: String) {
        send(Mumble.TextMessage.newBuilder().setMessage(message).addSession(session).build(), TcpMessageType.TextMessage)
    }

    public fun setSelfMuteDeafState(mute: Boolean, deaf: Boolean) {
        send(Mumble.UserState.newBuilder().setSelfMute(mute).setSelfDeaf(deaf).build(), TcpMessageType.UserState)
    }

    /** Marks our own user as recording, or no longer recording, for everyone to see. */
    public fun setSelfRecording(recording: Boolean) {
        send(Mumble.UserState.newBuilder().setRecording(recording).build(), TcpMessageType.UserState)
    }

    public fun createChannel(parent: Int, name: String, description: String, position: Int, temporary: Boolean) {
        send(
            Mumble.ChannelState.newBuilder()
                .setParent(parent)
                .setName(name)
                .setDescription(description)
                .setPosition(position)
                .setTemporary(temporary)
                .build(),
            TcpMessageType.ChannelState,
        )
    }

    /** Moves the user with this [session] (ours too) into [channel]. */
    public fun moveUser(session: Int, channel: Int) {
        send(Mumble.UserState.newBuilder().setSession(session).setChannelId(channel).build(), TcpMessageType.UserState)
    }

    /** Registers [target] under voice target [id], to talk to it with that id. */
    public fun registerVoiceTarget(id: Byte, target: Mumble.VoiceTarget.Target) {
        send(Mumble.VoiceTarget.newBuilder().setId(id.toInt()).addTargets(target).build(), TcpMessageType.VoiceTarget)
    }

    /** Asks for the statistics of the user with this [session]. */
    public fun requestUserStats(session: Int) {
        send(Mumble.UserStats.newBuilder().setSession(session).build(), TcpMessageType.UserStats)
    }

    /** Asks for the avatar of the user with this [session], which the server left out of its state. */
    public fun requestAvatar(session: Int) {
        send(Mumble.RequestBlob.newBuilder().addSessionTexture(session).build(), TcpMessageType.RequestBlob)
    }

    private companion object {
        const val OS = "Android"
    }
}
