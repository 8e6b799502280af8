package koeln.becker.nomla.mumble.audio

import android.os.Process
import java.util.concurrent.atomic.AtomicInteger
import koeln.becker.nomla.mumble.util.NomlaLog

/**
 * Runs one audio pipeline body on its own named thread. The body polls a check that tells it
 * whether to keep going and does its own cleanup when it ends. [stop] signals the body, runs an
 * optional ``unblock`` and then joins with a bound. A stuck body is logged rather than waited on,
 * and it frees its own state when it finally ends.
 *
 * [requestStop] is safe to call from any thread (it just flips a flag the worker polls) and is
 * idempotent.
 */
class AudioWorker(
    private val name: String,
    private val priority: Int? = null
) {
    /**
     * Guards thread, ended and onEnd, so an end action is either registered before the body ends
     * or refused, never lost.
     */
    private val lock = Any()

    /** Signal body; volatile so a stop from another thread is seen. */
    @Volatile
    private var running = false

    private var thread: Thread? = null

    /**
     * Makes only the first stop call run unblock and join; later calls only report whether the
     * thread is alive.
     */
    private var stopped = false

    /** True once the body has ended, or once the thread failed to start; guarded by ``lock``. */
    private var ended = false

    /**
     * Runs once when the body ends, set by [runOnEnd]. The worker clears it on use so it can't
     * run twice.
     */
    private var onEnd: (() -> Unit)? = null

    /** True once [start] has launched the thread. */
    val isStarted: Boolean
        get() {
            return synchronized(lock) {
                thread != null
            }
        }

    /**
     * Launches the worker thread running [body]. The body receives a check returning whether the worker
     * should keep going; it should poll that periodically and run its own cleanup when it ends. Starting
     * a worker twice throws.
     */
    fun start(body: (shouldKeepRunning: () -> Boolean) -> Unit) {
        val t: Thread
        synchronized(lock) {
            check(thread == null) {
                "$name already started"
            }

            // Set before the thread exists so the body's first check already returns true.
            running = true

            t = Thread({
                run(body = body)
            }, name)

            // Published under the lock before the thread starts, so runOnEnd can register as soon
            // as start returns.
            thread = t
        }

        try {
            t.start()
        } catch (e: Throwable) {
            // The body never ran, so it can never end by itself: mark it as ended here.
            running = false
            synchronized(lock) { ended = true }
            throw e
        }
    }

    private fun run(body: (shouldKeepRunning: () -> Boolean) -> Unit) {
        try {
            priority?.let {
                Process.setThreadPriority(it)
            }

            body { running }
        } finally {
            // The action is taken and cleared under the lock but invoked outside it, so it may
            // call back into this worker.
            val action: (() -> Unit)?
            synchronized(lock) {
                ended = true
                action = onEnd
                onEnd = null
            }
            action?.invoke()
        }
    }

    /**
     * Signals the body to finish by clearing the flag it polls, without waiting for it. Idempotent.
     */
    fun requestStop() {
        running = false
    }

    /**
     * Signals the body to finish. On the first call for a started worker it then runs [unblock] and
     * waits up to [timeoutMs] for the thread to end (unless called from the worker thread itself);
     * a thread still alive after that is logged. Returns ``true`` if no thread was started or it has
     * ended, ``false`` if it is still running.
     */
    fun stop(timeoutMs: Long, unblock: () -> Unit = {}): Boolean {
        running = false

        val t: Thread?
        synchronized(lock) {
            t = thread
        }

        // A worker that was never started has nothing to unblock or join and returns true.
        if (t != null && !stopped) {
            stopped = true

            // Runs after the flag is cleared, so a body woken from a blocking call sees that it
            // should stop.
            unblock()

            // Never join the calling thread: a self-join would only wait out the whole timeout.
            if (t !== Thread.currentThread()) {
                join(t, timeoutMs)
            }

            if (t.isAlive) {
                NomlaLog.w("AudioWorker", "$name still running after $timeoutMs ms; it frees its state as it ends")
            }
        }

        return t == null || !t.isAlive
    }

    private fun join(t: Thread, timeoutMs: Long) {
        try {
            t.join(timeoutMs)
        } catch (_: InterruptedException) {
            // Restores the interrupt status for the caller; the result then comes from isAlive.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Registers [action] to run once on the worker thread when the body ends. Returns ``false``
     * without running [action] if the thread was never started or the body has already ended.
     * At most one action per worker: registering a second one throws.
     */
    fun runOnEnd(action: () -> Unit): Boolean {
        synchronized(lock) {
            val thread = thread

            // Checked under the same lock that run uses to set ended.
            if (thread == null || ended) {
                return false
            }

            check(onEnd == null) {
                "$name already has an end action"
            }

            onEnd = action
        }

        return true
    }
}

/**
 * Runs [release] exactly once, and only after every one of [workers] has ended. Workers that were
 * never started or have already ended don't hold the release back.
 *
 * Returns ``true`` if [release] ran right away on the calling thread, ``false`` if it is left to
 * the last worker to end.
 */
fun releaseAfter(workers: List<AudioWorker>, release: () -> Unit): Boolean {
    // The counter starts at 1 so no worker's end action can reach 0 before every worker has been
    // registered; whichever decrement reaches 0 runs the release, so it runs exactly once.
    var now = true

    val holders = AtomicInteger(1)

    val drop: () -> Unit = {
        if (holders.decrementAndGet() == 0) release()
    }

    for (worker in workers) {
        // Counted before registering, so a worker ending right after registering can't bring the
        // count to 0 early.
        holders.incrementAndGet()

        if (!worker.runOnEnd(action = drop)) {
            // No action was registered, so nothing else will give this count back.
            holders.decrementAndGet()
        }
    }

    // Example: two started workers give 1→2→3, then 2 here; the second worker to end runs release.
    if (holders.decrementAndGet() != 0) {
        now = false
    }

    if (now) release()

    return now
}
