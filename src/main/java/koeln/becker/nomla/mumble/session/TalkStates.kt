package koeln.becker.nomla.mumble.session

import android.os.Handler
import android.os.Looper
import koeln.becker.nomla.mumble.model.TalkState
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Publishes each remote talker's [TalkState] as a snapshot.
 *
 * Reports are applied on the given looper's thread, so every mutation of the internal
 * map is serialized. Passive talkers are dropped from the map, and the snapshot is
 * republished only when it actually changes.
 */
internal class TalkStates(
    looper: Looper,
    private val onChanged: (sessionId: Int, state: TalkState) -> Unit = { _, _ -> },
) {
    private val mutableStates = MutableStateFlow<PersistentMap<Int, TalkState>>(persistentMapOf())
    val states: StateFlow<Map<Int, TalkState>> = mutableStates

    /** Applies on the looper's thread: talking becomes a live entry, passive drops it. */
    private val handler =
        Handler(looper) { message ->
            apply(message.arg1, TalkState.entries[message.arg2])
            true
        }

    /** Queues [state] for [session]; it is applied on the looper's thread. */
    fun report(
        session: Int,
        state: TalkState,
    ) {
        // Message fields are ints, so the state travels as its ordinal in arg2.
        handler.obtainMessage(REPORT, session, state.ordinal).sendToTarget()
    }

    /** Drops every talker and any pending reports. */
    fun clear() {
        // Pending reports are removed first, so a queued talking report cannot refill the map
        // after clear.
        handler.removeMessages(REPORT)
        mutableStates.value = persistentMapOf()
    }

    private fun apply(
        session: Int,
        state: TalkState,
    ) {
        val current = mutableStates.value
        val next = if (state == TalkState.PASSIVE) current.remove(session) else current.put(session, state)
        // A persistent map returns the same instance when remove finds no key or put stores an
        // equal value, so the identity check spots a no-op.
        if (next === current) return // unchanged state: no observer wake
        mutableStates.value = next
        onChanged(session, state)
    }

    private companion object {
        const val REPORT = 1
    }
}
