package koeln.becker.nomla.mumble.protocol

import koeln.becker.nomla.mumble.model.ChannelState
import koeln.becker.nomla.mumble.model.FULL_VOLUME
import koeln.becker.nomla.mumble.model.LocalUserSettings
import koeln.becker.nomla.mumble.model.Message
import koeln.becker.nomla.mumble.model.ServerSettings
import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.mumble.model.UserState
import koeln.becker.nomla.mumble.model.UserStats
import koeln.becker.nomla.mumble.net.TcpMessageHandler
import koeln.becker.nomla.mumble.protobuf.Mumble
import koeln.becker.nomla.mumble.session.NomlaEvent
import koeln.becker.nomla.mumble.util.MumbleVersion
import java.net.InetAddress
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.mutate

private typealias Channels = PersistentMap<Int, ChannelState>

/**
 * Turns the server's control messages into the [ServerState] the app observes.
 *
 * Keeps the authoritative state; every callback and [onLocal] must run on the connection thread.
 * Each change goes to [publisher] as a new snapshot, whose users map is a new instance exactly when
 * a user changed. Chat messages, refusals and user statistics become [events]; [requestAvatar] asks
 * the server for an avatar it announced without sending it.
 *
 * A ChannelState or UserState message changes only the fields it holds, as in the Mumble protocol.
 */
public class ModelHandler(
    initial: ServerState,
    private val events: (NomlaEvent) -> Unit,
    private val publisher: Publisher,
    private val requestAvatar: (Int) -> Unit,
) : TcpMessageHandler {

    /** Where the snapshots go. */
    public interface Publisher {
        /** Runs [block] on the connection thread. */
        public fun post(block: () -> Unit)

        /** Makes [state] the current snapshot. */
        public fun publish(state: ServerState)
    }

    private var state = initial

    private fun update(next: ServerState) {
        state = next
        publisher.publish(next)
    }

    override fun onChannelState(msg: Mumble.ChannelState) {
        if (!msg.hasChannelId()) return
        val id = msg.channelId
        val old = state.channels[id]
        // A channel we do not know yet needs its name; only the root has no parent.
        if (old == null && !msg.hasName()) return
        val base = old ?: ChannelState(id, msg.name, parent = null)
        var channels = state.channels.put(
            id,
            base.copy(
                name = if (msg.hasName()) msg.name else base.name,
                parent = if (msg.hasParent()) msg.parent else base.parent,
                position = if (msg.hasPosition()) msg.position else base.position,
                isEnterRestricted =
                    if (msg.hasIsEnterRestricted()) msg.isEnterRestricted else base.isEnterRestricted,
                canEnter = if (msg.hasCanEnter()) msg.canEnter else base.canEnter,
                // A description sent as its hash only is not held.
                description = when {
                    msg.hasDescription() -> msg.description.ifEmpty { null }
                    msg.hasDescriptionHash() -> null
                    else -> base.description
                },
            ),
        )
        // A non-empty links list replaces all links; links_remove and links_add change single ones.
        if (msg.linksCount > 0) {
            channels = base.links.fold(channels) { map, other -> map.link(id, other, false) }
            channels = msg.linksList.fold(channels) { map, other -> map.link(id, other, true) }
        }
        channels = msg.linksRemoveList.fold(channels) { map, other -> map.link(id, other, false) }
        channels = msg.linksAddList.fold(channels) { map, other -> map.link(id, other, true) }
        update(state.copy(channels = channels))
    }

    override fun onChannelRemove(msg: Mumble.ChannelRemove) {
        val channel = state.channels[msg.channelId] ?: return
        val channels = channel.links.fold(state.channels) { map, other -> map.link(channel.id, other, false) }
        update(state.copy(channels = channels.remove(channel.id)))
    }

    override fun onUserState(msg: Mumble.UserState) {
        if (!msg.hasSession()) return
        val old = state.users[msg.session]
        // A user we do not know yet needs a name; the server puts new users in the root channel.
        if (old == null && !msg.hasName()) return
        val base = old ?: UserState(msg.session, msg.name, ServerState.ROOT_CHANNEL)
        var user = base.copy(
            name = if (msg.hasName()) msg.name else base.name,
            channel = if (msg.hasChannelId()) msg.channelId else base.channel,
            hash = if (msg.hasHash()) msg.hash.ifEmpty { null } else base.hash,
            isMuted = if (msg.hasMute()) msg.mute else base.isMuted,
            isDeafened = if (msg.hasDeaf()) msg.deaf else base.isDeafened,
            isSuppressed = if (msg.hasSuppress()) msg.suppress else base.isSuppressed,
            isSelfMuted = if (msg.hasSelfMute()) msg.selfMute else base.isSelfMuted,
            isSelfDeafened = if (msg.hasSelfDeaf()) msg.selfDeaf else base.isSelfDeafened,
            isRecording = if (msg.hasRecording()) msg.recording else base.isRecording,
            // An empty texture removes the avatar.
            texture = if (msg.hasTexture()) msg.texture.takeUnless { it.isEmpty } else base.texture,
            // A comment sent as its hash only is not held.
            comment = when {
                msg.hasComment() -> msg.comment.ifEmpty { null }
                msg.hasCommentHash() -> null
                else -> base.comment
            },
            listeningChannels = base.listeningChannels
                .removeAll(msg.listeningChannelRemoveList)
                .addAll(msg.listeningChannelAddList),
        )
        // Our local settings follow the user key, so they are looked up again when it changes.
        if (old == null || user.userKey != old.userKey) user = user.withLocal(state.local)
        update(state.copy(users = state.users.put(user.session, user)))
        // A large avatar is announced by its hash only, and must be asked for.
        if (msg.hasTextureHash() && !msg.textureHash.isEmpty && !msg.hasTexture()) requestAvatar(user.session)
        if (user.session == state.selfSession && user != old) events(NomlaEvent.SelfStateChanged)
    }

    override fun onUserRemove(msg: Mumble.UserRemove) {
        val users = state.users.remove(msg.session)
        if (users !== state.users) update(state.copy(users = users))
    }

    override fun onServerSync(msg: Mumble.ServerSync) {
        // The permissions of ServerSync are those on the root channel.
        val channels = if (msg.hasPermissions()) {
            state.channels.withPermissions(ServerState.ROOT_CHANNEL, msg.permissions.toInt())
        } else {
            state.channels
        }
        val selfSession = if (msg.hasSession()) msg.session else state.selfSession
        update(state.copy(selfSession = selfSession, channels = channels))
    }

    override fun onPermissionQuery(msg: Mumble.PermissionQuery) {
        var channels = state.channels
        // A flush drops every cached permission; the server sends the ones still needed.
        if (msg.flush) {
            channels = channels.mutate { map ->
                state.channels.forEach { (id, channel) -> map[id] = channel.copy(permissions = 0) }
            }
        }
        if (msg.hasChannelId() && msg.hasPermissions()) {
            channels = channels.withPermissions(msg.channelId, msg.permissions)
        }
        update(state.copy(channels = channels))
    }

    override fun onServerConfig(msg: Mumble.ServerConfig) {
        val previous = state.serverSettings
        // A field left out keeps its value; never sent, recording counts as allowed: servers from
        // before the flag do not restrict it.
        val recordingAllowed =
            if (msg.hasRecordingAllowed()) msg.recordingAllowed else previous?.recordingAllowed ?: true
        val imageMessageLength = if (msg.hasImageMessageLength()) msg.imageMessageLength else previous?.imageMessageLength
        update(state.copy(serverSettings = ServerSettings(recordingAllowed, imageMessageLength)))
    }

    override fun onTextMessage(msg: Mumble.TextMessage) {
        val actor = if (msg.hasActor()) msg.actor else null
        val sender = actor?.let { state.users[it] }
        if (sender?.isLocalIgnored == true) return
        events(NomlaEvent.TextMessage(Message(actor, sender?.name, msg.message)))
    }

    override fun onPermissionDenied(msg: Mumble.PermissionDenied) {
        events(
            NomlaEvent.PermissionDenied(
                msg.type,
                if (msg.hasReason()) msg.reason else null,
                msg.permission,
                msg.channelId,
                if (msg.hasName()) msg.name else null,
            ),
        )
    }

    override fun onUserStats(msg: Mumble.UserStats) {
        val version = msg.version.takeIf { msg.hasVersion() }
        val stats = UserStats(
            msg.session,
            version = version?.let {
                MumbleVersion.name(if (it.hasVersionV2()) it.versionV2 else MumbleVersion.v1ToV2(it.versionV1))
            },
            release = version?.release?.ifEmpty { null },
            os = version?.let { "${it.os} ${it.osVersion}".trim() }?.ifEmpty { null },
            // The server sends an IPv4 address mapped into IPv6, which InetAddress turns back.
            address = if (msg.hasAddress()) InetAddress.getByAddress(msg.address.toByteArray()).hostAddress else null,
            tcpPing = if (msg.hasTcpPingAvg()) UserStats.Ping(msg.tcpPingAvg, msg.tcpPingVar) else null,
            udpPing = if (msg.hasUdpPingAvg()) UserStats.Ping(msg.udpPingAvg, msg.udpPingVar) else null,
            fromClient = if (msg.hasFromClient()) msg.fromClient.packets() else null,
            fromServer = if (msg.hasFromServer()) msg.fromServer.packets() else null,
            bandwidth = if (msg.hasBandwidth()) msg.bandwidth else null,
            onlineSeconds = if (msg.hasOnlinesecs()) msg.onlinesecs else null,
            idleSeconds = if (msg.hasIdlesecs()) msg.idlesecs else null,
            strongCertificate = if (msg.hasStrongCertificate()) msg.strongCertificate else null,
        )
        events(NomlaEvent.UserStatsReceived(msg.session, stats))
    }

    /**
     * Applies a local volume, mute or ignore to the user and stores it in [ServerState.local] under
     * the user's key, so it holds for them in later sessions too. Unknown sessions are ignored.
     */
    public fun onLocal(input: LocalInput) {
        val user = state.users[input.session] ?: return
        val key = user.userKey
        val local = state.local
        val next = when (input) {
            // Full volume is the default, so it is not stored.
            is LocalInput.Volume -> {
                val volumes = local.volumes - key
                local.copy(volumes = if (input.volume == FULL_VOLUME) volumes else volumes + (key to input.volume))
            }
            is LocalInput.Mute -> local.copy(muted = local.muted.with(key, input.muted))
            is LocalInput.Ignore -> local.copy(ignored = local.ignored.with(key, input.ignored))
        }
        update(state.copy(local = next, users = state.users.put(user.session, user.withLocal(next))))
    }

    private companion object {
        fun UserState.withLocal(local: LocalUserSettings): UserState = copy(
            localVolume = local.volumes[userKey] ?: FULL_VOLUME,
            isLocalMuted = userKey in local.muted,
            isLocalIgnored = userKey in local.ignored,
        )

        fun Mumble.UserStats.Stats.packets() = UserStats.Packets(good, late, lost, resync)

        fun Set<String>.with(key: String, present: Boolean): Set<String> = if (present) this + key else this - key

        /** Links or unlinks two known channels, on both sides. */
        fun Channels.link(a: Int, b: Int, linked: Boolean): Channels {
            val first = this[a]
            val second = this[b]
            if (first == null || second == null || a == b) return this
            return put(a, first.copy(links = if (linked) first.links.add(b) else first.links.remove(b)))
                .put(b, second.copy(links = if (linked) second.links.add(a) else second.links.remove(a)))
        }

        fun Channels.withPermissions(id: Int, permissions: Int): Channels {
            val channel = this[id] ?: return this
            return put(id, channel.copy(permissions = permissions))
        }
    }
}
