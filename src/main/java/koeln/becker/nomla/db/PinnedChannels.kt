package koeln.becker.nomla.db

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * The channels pinned on each server, observable. Pins changed through [setPinned] reach every
 * collector of [of].
 */
class PinnedChannels internal constructor(private val repository: NomlaRepository) {
    /** The pinned channel ids of each server read so far. */
    private val byServer = MutableStateFlow<Map<Long, Set<Int>>>(emptyMap())

    /** The ids of the channels pinned on server [serverId]: null until they are read, then on each change. */
    fun of(serverId: Long): Flow<Collection<Int>?> {
        repository.launchIo { read(serverId) }
        return byServer.map { it[serverId] }.distinctUntilChanged()
    }

    fun setPinned(serverId: Long, channelId: Int, pinned: Boolean): Job = repository.launchIo {
        setChannelPinned(serverId, channelId, pinned)
        read(serverId)
    }

    private fun NomlaDatabase.read(serverId: Long) {
        val pinned = getPinnedChannels(serverId)
        byServer.update { it + (serverId to pinned) }
    }
}
