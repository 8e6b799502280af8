/*
 * Drives SessionLifecycle with a fake network monitor, a fake wake lock and a reconnect callback
 * that counts attempts. The coroutine scope dispatches on the main looper, which Robolectric only
 * advances in idleFor, so timers can be checked to the millisecond. One test follows the policy's
 * delays until it gives up. The other covers going offline before a timer fires, a loss reported
 * while offline, and release() stopping the wait and ignoring later losses.
 */
package koeln.becker.nomla.mumble.session

import android.os.Handler
import android.os.Looper
import java.time.Duration

import koeln.becker.nomla.mumble.net.ReconnectPolicy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.cancel

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reconnect timers, the network wait and the wake lock of SessionLifecycle, on the main looper. */
@RunWith(RobolectricTestRunner::class)
class SessionLifecycleTest {

    private val network = FakeNetwork()
    private val wakeLock = FakeWakeLock()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the rest. The Handler dispatcher
     * ties all delays to the looper clock.
     */
    private val scope = CoroutineScope(SupervisorJob() + Handler(Looper.getMainLooper()).asCoroutineDispatcher())
    private var attempts = 0
    private val lifecycle = SessionLifecycle(ReconnectPolicy(), network, wakeLock, scope) { attempts++ }
    private val reason = DisconnectReason.Network("gone", null)

    /**
     * Cancelling drops any pending timer so it cannot fire in a later test.
     */
    @After
    fun cancelScope() = scope.cancel()

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * A connect request followed by synchronization must both be accepted and must take the wake
     * lock.
     */
    private fun connected() {
        assertTrue(lifecycle.connectRequested())
        assertTrue(lifecycle.synchronized())
        assertTrue(wakeLock.held)
    }

    @Test
    fun eachAttemptStartsAfterThePolicysDelayUntilThePolicyGivesUp() {
        connected()
        val policy = ReconnectPolicy()
        // Counts the attempt numbers, from 1 upward, for which the policy still gives a delay.
        // That count is how many reconnects may happen before giving up.
        val allowed = generateSequence(1) { it + 1 }.takeWhile { policy.delayFor(it, 0.0) != null }.count()
        while (true) {
            // The loop ends when lost() stops returning ConnectionLost, meaning the policy has
            // given up.
            val lost = lifecycle.lost(true, reason) as? SessionState.ConnectionLost ?: break
            assertEquals(attempts + 1, lost.attempt)
            assertTrue(wakeLock.held)
            // One millisecond before the delay no attempt has run, and the final millisecond
            // starts it, so the timer is exact.
            idleFor(lost.reconnectInMillis - 1)
            assertEquals("not before the delay", lost.attempt - 1, attempts)
            idleFor(1)
            assertEquals(lost.attempt, attempts)
            assertEquals(SessionState.Reconnecting(reason), lifecycle.current)
        }
        assertEquals(allowed, attempts)
        assertEquals(SessionState.Disconnected(reason), lifecycle.current)
        assertFalse(wakeLock.held)
    }

    @Test
    fun waitsForTheNetworkWhileOfflineAndStopsWaitingWhenReleased() {
        connected()
        // Online at the loss, offline when the timer is due: the attempt waits for the network.
        val lost = lifecycle.lost(true, reason) as SessionState.ConnectionLost
        // Going offline after the loss but before the timer fires makes the due attempt wait for
        // the network.
        network.online = false
        idleFor(lost.reconnectInMillis * 10)
        assertEquals(0, attempts)
        assertFalse("no wake lock while waiting", wakeLock.held)
        network.restore()
        // The network callback only posts work, so the looper must run once before the attempt is
        // counted.
        idleFor(0)
        assertEquals(1, attempts)
        assertEquals(SessionState.Reconnecting(reason), lifecycle.current)
        assertTrue(wakeLock.held)

        // Offline at the loss: no timer, only the wait, which release() ends.
        network.online = false
        // While offline at the time of the loss, the lifecycle only registers a network wait and
        // sets no timer.
        assertTrue(lifecycle.lost(true, reason) is SessionState.ConnectionLost)
        assertTrue(network.waiting != null)
        lifecycle.release()
        assertNull(network.waiting)
        assertEquals(SessionState.Disconnected(), lifecycle.current)
        // A loss reported after release() changes nothing.
        network.online = true
        // After release(), a loss report returns Disconnected without a reason and schedules
        // nothing.
        assertEquals(SessionState.Disconnected(), lifecycle.lost(true, reason))
        idleFor(MINUTE)
        assertEquals(1, attempts)
        assertNull(network.waiting)
        assertFalse(wakeLock.held)
    }

    private class FakeNetwork : NetworkMonitor {
        var online = true
        var waiting: (() -> Unit)? = null

        /**
         * Keeps only the latest callback; nothing fires until restore() is called.
         */
        override fun awaitNetwork(onAvailable: () -> Unit) {
            waiting = onAvailable
        }

        override fun isOnline(): Boolean = online

        override fun stopWaiting() {
            waiting = null
        }

        fun restore() {
            online = true
            // The wait is cleared before the callback runs, so the callback can register a new
            // wait.
            val callback = waiting
            waiting = null
            callback?.invoke()
        }
    }

    private class FakeWakeLock : SessionWakeLock {
        var held = false

        override fun acquire() {
            held = true
        }

        override fun release() {
            held = false
        }

        override fun isHeld(): Boolean = held
    }

    private companion object {
        const val MINUTE = 60_000L
    }
}
