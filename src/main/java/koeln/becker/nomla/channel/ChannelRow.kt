package koeln.becker.nomla.channel

import com.google.protobuf.ByteString
import koeln.becker.nomla.mumble.model.ChannelState
import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.mumble.model.UserState
import koeln.becker.nomla.util.UserStatus
import kotlin.math.roundToInt

private const val PERCENT = 100

/** One row of the channel list: a channel, a user in it or a user listening to it. */
sealed interface ChannelRow {
    /** [userCount] counts the users of the whole subtree; null when counts are not shown. */
    data class Channel(
        val id: Int,
        val name: String?,
        val depth: Int,
        val userCount: Int?,
        val expanded: Boolean,
        val hasChildren: Boolean,
        /** Whether we are in this channel. */
        val inCurrent: Boolean,
        /** Whether this channel is linked with ours. */
        val linksCurrent: Boolean,
        val lock: Lock,
    ) : ChannelRow

    /** [localVolumePercent] is null for ourselves and at 100 %. */
    data class User(
        val session: Int,
        val name: String,
        val depth: Int,
        val isSelf: Boolean,
        val status: UserStatus,
        val texture: ByteString?,
        val localVolumePercent: Int?,
    ) : ChannelRow

    /** The user with this [session] listening to [channel] from elsewhere. */
    data class Listener(
        val channel: Int,
        val session: Int,
        val name: String,
        val depth: Int,
        val isSelf: Boolean,
    ) : ChannelRow

    /** Whether a channel may be entered: see [lock]. */
    enum class Lock { NONE, OPEN, CLOSED }
}

/**
 * Flattens the live [ServerState] into an ordered row list: a depth-first walk of the channel tree
 * from [roots], each channel followed by the users directly in it, its listeners and then its
 * subchannels. The rows below a collapsed channel are dropped.
 *
 * [expanded] holds per-channel overrides only. A channel with no override is expanded iff its
 * subtree contains any users or listeners.
 *
 * The walk lives in [visit], which returns the subtree's user and listener counts packed into one
 * [Long]: user count in the low 32 bits, listener count in the high 32 bits.
 */
fun channelRows(
    model: ServerState,
    roots: List<Int>,
    expanded: Map<Int, Boolean>,
    showUserCount: Boolean,
): List<ChannelRow> {
    val me = model.self
    val selfChannel = me?.channel
    val out = ArrayList<ChannelRow>(model.channels.size + model.users.size)
    // Root ids with no channel in the model are skipped.
    for (root in roots) model.channel(root)?.let { visit(out, model, expanded, selfChannel, me, showUserCount, it, 0) }
    return out
}

private fun visit(
    out: ArrayList<ChannelRow>,
    model: ServerState,
    expanded: Map<Int, Boolean>,
    selfChannel: Int?,
    me: UserState?,
    showUserCount: Boolean,
    channel: ChannelState,
    depth: Int,
): Long {
    // The row's index is taken before any descendant is appended so the placeholder can be
    // replaced in place.
    val rowIndex = out.size
    // Placeholder carrying the depth and identity; the real flags are patched in once the expand choice is known
    // below.
    out += ChannelRow.Channel(
        id = channel.id, name = null, depth = depth, userCount = null,
        expanded = true, hasChildren = false, inCurrent = false, linksCurrent = false,
        lock = ChannelRow.Lock.NONE,
    )
    val users = model.usersIn(channel.id)
    users.forEach { u ->
        val isMe = me != null && u.session == me.session
        out += ChannelRow.User(u.session, u.name, depth + 1, isMe, UserStatus.of(u), u.texture, if (isMe) null else u.localVolumePercentOf())
    }
    val listeners = model.listenersOf(channel.id)
    listeners.forEach { l ->
        out += ChannelRow.Listener(channel.id, l.session, l.name, depth + 1, l.session == me?.session)
    }
    var subtreeUsers = users.size
    var subtreeListeners = listeners.size
    val subs = model.subchannels(channel.id)
    subs.forEach {
        val childCounts = visit(out, model, expanded, selfChannel, me, showUserCount, it, depth + 1)
        // toInt keeps only the low 32 bits, which hold the child's user count.
        subtreeUsers += childCounts.toInt()
        subtreeListeners += (childCounts ushr 32).toInt()
    }
    // An explicit override wins, even over an empty subtree.
    val open = expanded[channel.id] ?: (subtreeUsers != 0 || subtreeListeners != 0)
    // Clearing after the walk still keeps the collapsed subtree's users and listeners in the
    // counts returned to the parent, so a collapsed child can keep its ancestors expanded.
    if (!open) out.subList(rowIndex + 1, out.size).clear()

    // The current channel is also marked as linked when it has any links of its own.
    val isCurrent = selfChannel != null && channel.id == selfChannel
    out[rowIndex] = ChannelRow.Channel(
        id = channel.id, name = channel.name, depth = depth,
        userCount = if (showUserCount) subtreeUsers else null, expanded = open,
        hasChildren = subs.isNotEmpty() || subtreeUsers > 0 || subtreeListeners > 0,
        inCurrent = isCurrent,
        linksCurrent = selfChannel != null && (channel.links.contains(selfChannel) || (isCurrent && channel.links.isNotEmpty())),
        lock = channel.lock(),
    )
    // Counts are non-negative, so the halves never overlap; 3 users and 2 listeners give (2 shl
    // 32) or 3.
    return (subtreeListeners.toLong() shl 32) or subtreeUsers.toLong()
}

/** Lock state: [ChannelRow.Lock.NONE] when enterable and unrestricted, [ChannelRow.Lock.OPEN] when restricted but enterable, otherwise [ChannelRow.Lock.CLOSED]. */
private fun ChannelState.lock(): ChannelRow.Lock = when {
    // Order matters: restricted but enterable must not fall through to CLOSED.
    !isEnterRestricted && canEnter -> ChannelRow.Lock.NONE
    canEnter -> ChannelRow.Lock.OPEN
    else -> ChannelRow.Lock.CLOSED
}

/** The user's local volume as a whole percent; `null` when it is at 100%. */
private fun UserState.localVolumePercentOf(): Int? =
    (localVolume * PERCENT).roundToInt().takeIf { it != PERCENT }
