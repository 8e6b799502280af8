package koeln.becker.nomla.mumble.session

import android.annotation.SuppressLint
import android.os.PowerManager

/** [SessionWakeLock] as a partial platform wake lock: the CPU runs, the screen may go off. Needs WAKE_LOCK. */
internal class AndroidSessionWakeLock(power: PowerManager) : SessionWakeLock {

    // Not reference counted: one release ends any number of acquires.
    private val lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG).apply {
        setReferenceCounted(false)
    }

    // No timeout: a session may last for hours; SessionLifecycle releases it when the session ends.
    @SuppressLint("WakelockTimeout")
    override fun acquire() {
        lock.acquire()
    }

    override fun release() {
        if (lock.isHeld) lock.release()
    }

    override fun isHeld(): Boolean = lock.isHeld

    private companion object {
        const val TAG = "nomla:session"
    }
}
