package koeln.becker.nomla.mumble.diagnostics.export

import koeln.becker.nomla.mumble.diagnostics.DiagnosticEvent
import koeln.becker.nomla.mumble.diagnostics.TelemetryTable

/**
 * Renders a [TelemetryTable] as CSV: a `t_ms` column followed by one column per series. NaN values
 * leave the cell empty; infinite values serialize as `inf` / `-inf`. Timestamps print with 0.1 ms
 * resolution.
 */
object TelemetryCsv {

    /**
     * Writes [table] to [out].
     *
     * @param table the telemetry snapshot.
     * @param out CSV text target.
     */
    fun write(table: TelemetryTable, out: Appendable) {
        out.append("t_ms")
        for (name in table.columns) out.append(',').append(name)
        out.append('\n')
        val width = table.columns.size
        for (row in 0 until table.rows) {
            appendTime(out, table.timesMs[row])
            for (column in 0 until width) {
                out.append(',')
                // Values are row-major: row r, column c sits at r * width + c.
                appendValue(out, table.values[row * width + column])
            }
            out.append('\n')
        }
    }

    /** The `events.csv` header row. */
    const val EVENTS_HEADER = "t_ms,name,value"

    /**
     * Writes [events] in order as `t_ms,name,value` rows under [EVENTS_HEADER]. Names and values are
     * free-form, so cells are quoted whenever they contain a comma, quote, or line break.
     */
    fun writeEvents(events: List<DiagnosticEvent>, out: Appendable) {
        out.append(EVENTS_HEADER).append('\n')
        for (event in events) {
            appendTime(out, event.timeMs)
            out.append(',')
            appendText(out, event.name)
            out.append(',')
            appendText(out, event.value)
            out.append('\n')
        }
    }

    private fun appendText(out: Appendable, text: String) {
        // Cells are quoted only when needed, with inner quotes doubled: a"b becomes "a""b".
        if (text.none(::needsQuoting)) {
            out.append(text)
        } else {
            out.append('"').append(text.replace("\"", "\"\"")).append('"')
        }
    }

    private fun needsQuoting(c: Char): Boolean = c == ',' || c == '"' || c == '\n' || c == '\r'

    /** Times print in tenths of a millisecond. */
    private const val TIME_SCALE = 10.0

    /** Values print with at most two fraction digits. */
    private const val VALUE_SCALE = 100.0

    private const val TENTH = 10L

    private const val HUNDRED = 100L

    private fun appendTime(out: Appendable, ms: Double) {
        // The time is rounded to tenths before printing, so 12.34 prints 12.3 and -0.04 prints 0.0
        // without a sign.
        val tenths = Math.round(ms * TIME_SCALE)
        // The sign is written on its own because the whole part alone would drop it: -0.5 gives
        // tenths -5, printed -0.5.
        if (tenths < 0) out.append('-')
        val magnitude = kotlin.math.abs(tenths)
        out.append((magnitude / TENTH).toString())
            .append('.')
            .append((magnitude % TENTH).toString())
    }

    private fun appendValue(out: Appendable, value: Float) {
        when {
            // NaN writes nothing, leaving the cell empty.
            value.isNaN() -> Unit
            value == Float.POSITIVE_INFINITY -> out.append("inf")
            value == Float.NEGATIVE_INFINITY -> out.append("-inf")
            else -> {
                // Rounds to hundredths and then drops trailing zeros: 3.14159 prints 3.14, 2.5
                // prints 2.5, 4.0 prints 4.
                val scaled = Math.round(value.toDouble() * VALUE_SCALE)
                if (scaled < 0) out.append('-')
                val magnitude = kotlin.math.abs(scaled)
                val whole = magnitude / HUNDRED
                val fraction = magnitude % HUNDRED
                out.append(whole.toString())
                when {
                    fraction == 0L -> Unit
                    fraction % TENTH == 0L -> out.append('.').append((fraction / TENTH).toString())
                    else -> out.append('.').append((fraction / TENTH).toString()).append((fraction % TENTH).toString())
                }
            }
        }
    }
}
