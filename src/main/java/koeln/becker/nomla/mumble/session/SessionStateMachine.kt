/*
 * Tracks the session's connection state in a StateFlow, and each event method decides the next
 * state from the current one. A method returns false, or `lost` returns the unchanged state, when
 * the current state does not allow that event. The attempt counter grows only on auto-reconnect
 * losses. It resets to zero whenever the machine reaches Connecting, Connected or Disconnected. A
 * typical cycle is connectRequested, synchronized, lost, reconnectTimerFired, then synchronized
 * again.
 */
package koeln.becker.nomla.mumble.session

import koeln.becker.nomla.mumble.net.ReconnectPolicy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.random.Random

/** Pure decision logic for the [SessionState] reconnect machine; no Android, no IO. */
class SessionStateMachine(
    private val policy: ReconnectPolicy = ReconnectPolicy(),
    private val jitterSource: () -> Double = { Random.nextDouble() },
) {
    private val mutableState = MutableStateFlow<SessionState>(SessionState.Disconnected())
    val state: StateFlow<SessionState> = mutableState.asStateFlow()

    val current: SessionState
        get() = mutableState.value

    var attempt = 0
        private set

    fun connectRequested(): Boolean {
        val current = mutableState.value
        // Returns false without touching attempt while a connect is under way or established; from
        // ConnectionLost or Reconnecting it restarts cleanly at Connecting.
        if (current == SessionState.Connecting || current == SessionState.Connected) return false
        attempt = 0
        mutableState.value = SessionState.Connecting
        return true
    }

    fun synchronized(): Boolean {
        val current = mutableState.value
        if (current != SessionState.Connecting && current !is SessionState.Reconnecting) return false
        attempt = 0
        mutableState.value = SessionState.Connected
        return true
    }

    fun lost(
        autoReconnect: Boolean,
        reason: DisconnectReason?,
    ): SessionState {
        val current = mutableState.value
        // A loss reported while already down is a no-op that returns the existing state, so
        // duplicate reports never raise attempt.
        if (current is SessionState.Disconnected || current is SessionState.ConnectionLost) return current

        val next =
            if (autoReconnect) {
                // The first loss after a connect or sync yields attempt 1, since both of those
                // reset the counter to zero.
                attempt++
                val delayMillis = policy.delayFor(attempt, jitterSource())
                // A null delay from the policy means retrying stops, so the loss ends in
                // Disconnected with its reason.
                if (delayMillis != null) {
                    SessionState.ConnectionLost(reconnectInMillis = delayMillis, attempt = attempt, reason = reason)
                } else {
                    SessionState.Disconnected(reason)
                }
            } else {
                SessionState.Disconnected(reason)
            }

        // Keeps attempt at zero whenever the machine settles in Disconnected, including when the
        // policy gives up.
        if (next is SessionState.Disconnected) attempt = 0
        mutableState.value = next
        return next
    }

    fun reconnectTimerFired(): Boolean {
        // Only ConnectionLost can move to Reconnecting, and its reason is carried across.
        val lost = mutableState.value as? SessionState.ConnectionLost ?: return false
        mutableState.value = SessionState.Reconnecting(lost.reason)
        return true
    }

    fun connectivityRestored(): Boolean {
        val lost = mutableState.value as? SessionState.ConnectionLost ?: return false
        attempt = 0
        // Re-posts ConnectionLost with zero delay and a fresh count, signalling that the retry may
        // start at once.
        mutableState.value = SessionState.ConnectionLost(reconnectInMillis = 0, attempt = 0, reason = lost.reason)
        return true
    }

    fun cancelReconnect(): Boolean {
        val reason =
            when (val current = mutableState.value) {
                is SessionState.ConnectionLost -> current.reason
                is SessionState.Reconnecting -> current.reason
                else -> return false
            }
        attempt = 0
        mutableState.value = SessionState.Disconnected(reason)
        return true
    }

    fun disconnectRequested(): Boolean {
        val current = mutableState.value
        if (current is SessionState.Disconnected) return false
        attempt = 0
        mutableState.value = SessionState.Disconnected(reason = null)
        return true
    }
}
