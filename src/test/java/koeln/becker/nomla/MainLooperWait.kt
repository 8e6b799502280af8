package koeln.becker.nomla

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** How often [awaitOnMainLooper] looks again. */
private const val POLL_MILLIS = 20L

/**
 * Runs the main looper until [read] gives a value, which it returns; fails naming [what] after
 * [waitMillis]. The looper's clock stands still meanwhile.
 */
fun <T> awaitOnMainLooper(what: String, waitMillis: Long, read: () -> T?): T {
    val deadline = System.currentTimeMillis() + waitMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        read()?.let { return it }
        if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what")
        Thread.sleep(POLL_MILLIS)
    }
}
