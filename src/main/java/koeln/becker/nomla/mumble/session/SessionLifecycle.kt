package koeln.becker.nomla.mumble.session

import koeln.becker.nomla.mumble.net.ReconnectPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The [SessionStateMachine] of a session with its effects: after a loss it waits the
 * [ReconnectPolicy]'s delay on [scope] and then calls [startAttempt]; while [network] reports the
 * device offline it waits for the network instead, and tries again as soon as it returns. It holds
 * [wakeLock] while the session is up or a reconnect is due, so that pings and timers keep running
 * with the screen off, and lets go while disconnected or waiting for the network.
 *
 * Every call, and [scope], run on the main thread. After [release] the session is disconnected and
 * nothing is scheduled or held any more; a late [lost] is harmless.
 */
internal class SessionLifecycle(
    policy: ReconnectPolicy,
    private val network: NetworkMonitor,
    private val wakeLock: SessionWakeLock,
    private val scope: CoroutineScope,
    private val startAttempt: () -> Unit,
) {
    private val machine = SessionStateMachine(policy)

    val state: StateFlow<SessionState>
        get() = machine.state

    val current: SessionState
        get() = machine.current

    /** The pending reconnect, while [SessionState.ConnectionLost] waits its delay. */
    private var reconnectTimer: Job? = null

    /** True while a reconnect waits for [network] to come back. */
    private var waitingForNetwork = false

    private var released = false

    fun connectRequested(): Boolean = changes { machine.connectRequested() }

    fun synchronized(): Boolean = changes { machine.synchronized() }

    /** The connection ended; with [reconnecting] a reconnect is scheduled unless the policy gives up. */
    fun lost(reconnecting: Boolean, reason: DisconnectReason?): SessionState =
        changes { machine.lost(reconnecting, reason) }

    fun disconnectRequested(): Boolean = changes { machine.disconnectRequested() }

    fun cancelReconnect(): Boolean = changes { machine.cancelReconnect() }

    /** Ends the session for good: disconnected, no timer, no network wait, no wake lock. */
    fun release() {
        released = true
        machine.disconnectRequested()
        settle()
    }

    /** Runs a [transition] of the machine; when it moved, the effects follow the new state. */
    private inline fun <T> changes(transition: () -> T): T {
        val before = machine.current
        val result = transition()
        if (machine.current !== before) settle()
        return result
    }

    /** Cancels what the previous state scheduled and arranges what the current one needs. */
    private fun settle() {
        reconnectTimer?.cancel()
        reconnectTimer = null
        stopWaitingForNetwork()
        val lost = machine.current as? SessionState.ConnectionLost
        if (lost != null && !released) {
            if (network.isOnline()) {
                reconnectTimer = scope.launch { reconnectAfter(lost.reconnectInMillis) }
            } else {
                awaitNetwork()
            }
        }
        holdWakeLock(!released && !waitingForNetwork && machine.current !is SessionState.Disconnected)
    }

    private suspend fun reconnectAfter(delayMillis: Long) {
        delay(delayMillis)
        reconnectTimer = null
        // The network may have gone since the loss: an attempt now would only fail and use up
        // one of the policy's attempts.
        if (!network.isOnline()) {
            awaitNetwork()
            holdWakeLock(false)
        } else if (changes { machine.reconnectTimerFired() }) {
            startAttempt()
        }
    }

    private fun awaitNetwork() {
        waitingForNetwork = true
        network.awaitNetwork {
            waitingForNetwork = false
            // Restored: the machine asks for an immediate attempt, which settle schedules.
            changes { machine.connectivityRestored() }
        }
    }

    private fun stopWaitingForNetwork() {
        if (waitingForNetwork) {
            waitingForNetwork = false
            network.stopWaiting()
        }
    }

    private fun holdWakeLock(hold: Boolean) {
        if (hold && !wakeLock.isHeld()) {
            wakeLock.acquire()
        } else if (!hold && wakeLock.isHeld()) {
            wakeLock.release()
        }
    }
}
