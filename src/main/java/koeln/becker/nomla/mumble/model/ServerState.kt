package koeln.becker.nomla.mumble.model

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf

/**
 * One immutable snapshot of a server: its [channels] by id, its [users] by session, which of them
 * we are, the [serverSettings] and our [local] settings for users.
 *
 * A snapshot that changed no user keeps the previous snapshot's [users] instance, so observers can
 * tell a user change by identity. The lists by channel are built on first use.
 */
data class ServerState(
    val channels: PersistentMap<Int, ChannelState>,
    val users: PersistentMap<Int, UserState>,
    /** Our own session; null until the server synchronized. */
    val selfSession: Int?,
    /** Null until the server sent its configuration. */
    val serverSettings: ServerSettings?,
    val local: LocalUserSettings,
) {
    /** Our own user. */
    val self: UserState?
        get() = selfSession?.let { users[it] }

    /** The channel we are in. */
    val selfChannel: ChannelState?
        get() = self?.let { channels[it.channel] }

    /** Our permission bits on the root channel, which the server grants server-wide. */
    val permissions: Int
        get() = permissionsIn(ROOT_CHANNEL)

    fun channel(id: Int): ChannelState? = channels[id]

    fun user(session: Int): UserState? = users[session]

    /** The users in the channel, by name. */
    fun usersIn(channelId: Int): List<UserState> = usersByChannel[channelId].orEmpty()

    /** The users listening to the channel from elsewhere, by name. */
    fun listenersOf(channelId: Int): List<UserState> = listenersByChannel[channelId].orEmpty()

    /** The channel's children, by position and then by name. */
    fun subchannels(channelId: Int): List<ChannelState> = subchannelsByParent[channelId].orEmpty()

    /** Our permission bits in the channel; 0 while unknown. */
    fun permissionsIn(channel: Int): Int = channels[channel]?.permissions ?: 0

    private val usersByName: List<UserState> by lazy { users.values.sortedWith(BY_NAME) }

    private val usersByChannel: Map<Int, List<UserState>> by lazy { usersByName.groupBy { it.channel } }

    private val listenersByChannel: Map<Int, List<UserState>> by lazy {
        usersByName.flatMap { user -> user.listeningChannels.map { it to user } }
            .groupBy({ it.first }, { it.second })
    }

    private val subchannelsByParent: Map<Int?, List<ChannelState>> by lazy {
        channels.values.sortedWith(BY_POSITION).groupBy { it.parent }
    }

    companion object {
        /** The id of the root channel, the only one without a parent. */
        const val ROOT_CHANNEL = 0

        private val BY_NAME = compareBy(String.CASE_INSENSITIVE_ORDER) { user: UserState -> user.name }
            .thenBy { it.session }

        private val BY_POSITION = compareBy { channel: ChannelState -> channel.position }
            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }

        /** A server we know nothing about yet, with the local settings carried over. */
        fun empty(local: LocalUserSettings): ServerState =
            ServerState(persistentMapOf(), persistentMapOf(), null, null, local)
    }
}
