@file:JvmName("AudioWorkerKt")

package koeln.becker.nomla.mumble.audio

import java.util.concurrent.atomic.AtomicInteger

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
