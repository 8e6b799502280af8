/*
 * Buffers timestamped name/value events in parallel arrays under a lock; freeze turns them into
 * events timed in milliseconds from a given start.
 */
package koeln.becker.nomla.mumble.diagnostics

internal class EventLog(private val capacity: Int = DEFAULT_CAPACITY) {

    private val nanos = LongArray(capacity)
    private val names = arrayOfNulls<String>(capacity)
    private val values = arrayOfNulls<String>(capacity)
    private var count = 0

    @Synchronized
    fun add(nanos: Long, name: String, value: String) {
        // When full, new events are dropped, so the log keeps the earliest ones.
        if (count >= capacity) return
        this.nanos[count] = nanos
        names[count] = name
        values[count] = value
        count++
    }

    /**
     * Example: a stamp of 5_000_000 with t0Nanos 2_000_000 becomes 3.0 ms.
     */
    @Synchronized
    fun freeze(t0Nanos: Long): List<DiagnosticEvent> =
        List(count) { i ->
            DiagnosticEvent((nanos[i] - t0Nanos) / 1_000_000.0, names[i].orEmpty(), values[i].orEmpty())
        }

    private companion object {
        const val DEFAULT_CAPACITY = 10_000
    }
}
