package koeln.becker.nomla.mumble.diagnostics

/**
 * Fixed-capacity columnar store.
 *
 * Every column is one primitive array allocated once; [write] copies a row in
 * and never allocates after construction.
 * [freeze] is the one place that allocates, copying the recorded rows out,
 * which also detaches the snapshot's arrays from the store.
 *
 * When the capacity is exceeded the excess rows are counted and dropped,
 * never overwritten.
 */
class ColumnRing(
    val name: String,
    val columns: List<String>,
    private val capacityRows: Int,
) {
    private val width = columns.size
    private val nanos = LongArray(capacityRows)
    /**
     * Rows are stored flat, row by row. With a width of 4, row 2 starts at offset 8.
     */
    private val values = FloatArray(capacityRows * width)

    @Volatile
    private var rows: Int = 0

    /** Rows refused because the capacity was exhausted. */
    @Volatile
    var droppedRows: Int = 0
        private set

    /** Stores one row, truncated or padded with NaN to the ring's width. */
    fun write(nanos: Long, row: FloatArray): Boolean {
        // A full ring keeps its earliest rows and refuses the new one.
        if (rows >= capacityRows) {
            droppedRows++
            return false
        }
        val destination = rows * width
        val copied = minOf(width, row.size)
        row.copyInto(values, destination, startIndex = 0, endIndex = copied)
        // A shorter row is padded with NaN, and a longer one is truncated to the width.
        if (copied < width) values.fill(Float.NaN, destination + copied, destination + width)
        this.nanos[rows] = nanos
        // The count advances only after the row is complete, so a reader of the volatile count
        // sees whole rows.
        rows++
        return true
    }

    /** Copies the recorded rows out, with times in ms since [t0Nanos]. The result shares nothing with the ring. */
    fun freeze(t0Nanos: Long): TelemetryTable {
        // The count is read once, so times and values cover the same rows.
        val n = rows
        // A row taken 1,500,000 ns after t0Nanos has a time of 1.5 ms.
        val copiedTimes = DoubleArray(n) { (nanos[it] - t0Nanos) / 1_000_000.0 }
        val copiedValues = values.copyOf(n * width)
        return TelemetryTable(name, columns, copiedTimes, copiedValues, n)
    }
}
