/*
 * Owns one native handle from creation until close.
 */
package koeln.becker.nomla.mumble.audio.native_

internal class NativeHandle(create: () -> Long, private val destroy: (Long) -> Unit) : AutoCloseable {
    var value: Long = create()
        private set

    override fun close() {
        val handle = value
        // Zero means no live handle, so a second close skips destroy.
        if (handle != 0L) {
            // Cleared before destroy so the stale handle is never visible afterwards.
            value = 0L
            destroy(handle)
        }
    }
}
