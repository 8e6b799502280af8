package koeln.becker.nomla.mumble.audio

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * A reference-counted hold on the microphone.
 * Holders increment on acquire and decrement on close,
 * so a stray double-close can never release a concurrent holder's hold.
 */
class TransmitHold {
    private val holders = AtomicInteger()

    /** True while any holder is active. */
    val isHeld: Boolean
        get() = holders.get() > 0

    /**
     * Acquires a hold.
     * Closing the returned [AutoCloseable] releases it exactly once; repeated closes are no-ops.
     */
    fun hold(): AutoCloseable {
        // The count rises before the handle returns, so isHeld is already true for the caller.
        holders.incrementAndGet()
        val closed = AtomicBoolean(false)
        return AutoCloseable {
            // Each hold has its own flag, so only the first close decrements, even when closes
            // race.
            if (closed.compareAndSet(false, true)) {
                holders.decrementAndGet()
            }
        }
    }
}
