package koeln.becker.nomla.diagnostics

import koeln.becker.nomla.mumble.diagnostics.TelemetryTable

/** Millisecond offset of [row]. */
internal fun TelemetryTable.time(row: Int) = timesMs[row]

/**
 * The column called [name] as a row-to-value lookup, or null when the
 * table has no such column.
 */
internal fun TelemetryTable.column(name: String): ((Int) -> Float)? {
    val column = columns.indexOf(name)
    if (column < 0) return null
    val width = columns.size
    // Values are stored row by row: with three columns, row 2, column 1 is index 7.
    return { row -> values[row * width + column] }
}

/**
 * A zero-length span `[t, t]` at each offset where [value] changes, as judged
 * by [changed]; rows whose value is NaN are skipped.
 */
internal fun TelemetryTable.momentsWhere(
    value: (Int) -> Float,
    changed: (before: Float, now: Float) -> Boolean,
): LongArray {
    val moments = ArrayList<Long>()
    var before = Float.NaN
    for (row in 0 until rows) {
        val now = value(row)
        // NaN rows leave before unchanged, so the first real value never counts as a change.
        if (!now.isNaN()) {
            if (!before.isNaN() && changed(before, now)) {
                // Added twice to form a [t, t] start/end pair, matching the interleaved span
                // layout.
                moments += time(row).toLong()
                moments += time(row).toLong()
            }
            before = now
        }
    }
    return moments.toLongArray()
}
