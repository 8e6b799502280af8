package koeln.becker.nomla.mumble.model

import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf

/**
 * A channel on the server. [links] are the ids of the channels it is linked with (a link goes both
 * ways). [permissions] are our Mumble permission bits in it, 0 while the server has not told them.
 */
data class ChannelState(
    val id: Int,
    val name: String,
    /** The parent channel's id; null for the root channel. */
    val parent: Int?,
    /** Sort key among its siblings: lower comes first, equal positions go by name. */
    val position: Int = 0,
    val links: PersistentSet<Int> = persistentSetOf(),
    /** Whether an ACL restricts who may enter. */
    val isEnterRestricted: Boolean = false,
    /** Whether we may enter. */
    val canEnter: Boolean = true,
    val permissions: Int = 0,
    /** The description (HTML) as the server sent it; null when there is none or it came as a hash only. */
    val description: String? = null,
)
