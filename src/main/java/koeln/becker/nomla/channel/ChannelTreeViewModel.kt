package koeln.becker.nomla.channel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import koeln.becker.nomla.Settings
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.mumble.model.TalkState
import koeln.becker.nomla.mumble.model.UserStats
import koeln.becker.nomla.session.SessionManager
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** How often the statistics of a user are asked for again while they are shown. */
private const val USER_STATS_INTERVAL_MILLIS = 3_000L

/**
 * The channel tree of the current session and what the channel list's menus and dialogs read of
 * it. With [pinned] the tree starts at the server's pinned channels, otherwise at its root channel.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ChannelTreeViewModel(
    private val sessions: SessionManager,
    internal val repository: NomlaRepository,
    settings: Settings,
    private val pinned: Boolean,
) : ViewModel() {

    /** What [ChannelTreeMapCollector] turns into a tree; see [channelRows] for the fields. */
    data class TreeInput(
        val model: ServerState?,
        val roots: List<Int>,
        val expanded: Map<Int, Boolean>,
        val showUserCount: Boolean,
    )

    /** The user's expand choices by channel id. */
    private val expanded = MutableStateFlow<Map<Int, Boolean>>(emptyMap())

    private val model: Flow<ServerState?> = sessions.session.transformLatest(ChannelTreeSessionFlatMap())

    /** The rows of the current server; null while there is no server model. */
    val tree: StateFlow<ChannelTree?> = ChannelTreeMapFlow(
        combine(
            model,
            sessions.session.transformLatest(ChannelTreeTargetRootsFlatMap(this)),
            expanded,
            ShowUserCountFlow(settings.changes(Settings.SHOW_USER_COUNT), settings),
            ChannelTreeInputFunction,
        ),
    ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)

    /** Who talks now, by session. */
    val talkStates: Flow<Map<Int, TalkState>> = sessions.session.transformLatest(ChannelTreeTalkStatesFlatMap())

    /** The channels pinned on the current server; empty until they are read. */
    val pinnedChannels: StateFlow<Collection<Int>> = sessions.session
        .flatMapLatest { session ->
            session?.targetServer?.let { repository.pinnedChannels.of(it.id).filterNotNull() } ?: flowOf(emptySet())
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Collapses the channel of an expanded [row], or expands a collapsed one. */
    fun toggle(row: ChannelRow.Channel) = expanded.update { it + (row.id to !row.expanded) }

    fun setPinned(channel: Int, pinned: Boolean) {
        sessions.session.value?.targetServer?.let { repository.pinnedChannels.setPinned(it.id, channel, pinned) }
    }

    /** Our permission bits in [channel]; 0 while unknown. */
    fun permissions(channel: Int): Flow<Int> = PermissionsFlow(model, channel)

    fun userMenuState(session: Int): Flow<UserMenuState> = UserMenuStateFlow(model.filterNotNull(), this, session)

    internal fun userMenuStateOf(state: ServerState, session: Int): UserMenuState {
        val user = state.user(session)
        return UserMenuState(user, user?.let { state.channel(it.channel)?.name }, session == state.selfSession)
    }

    /**
     * The statistics of the user with this [session], asked for again every few seconds while
     * collected; nothing without a connected session.
     */
    fun userStats(session: Int): Flow<UserStats> = channelFlow {
        val nomla = sessions.connected ?: return@channelFlow
        // Launched after the producer below subscribed, so no answer is missed.
        launch {
            while (true) {
                nomla.actions.requestUserStats(session)
                delay(USER_STATS_INTERVAL_MILLIS)
            }
        }
        UserStatsProducer(nomla, session, this).collectUserStats()
    }

    /** The roots of the tree on [server]: its pinned channels in the pinned view, else the root channel. */
    suspend fun loadRoots(server: Server): List<Int> =
        if (pinned) flow { emitRoots(this@ChannelTreeViewModel, server) }.first() else listOf(ServerState.ROOT_CHANNEL)
}
