package koeln.becker.nomla.mumble.diagnostics

/**
 * A named telemetry table: its column names, row times in milliseconds, the row values and the
 * row count.
 */
public class TelemetryTable(
    public val name: String,
    public val columns: List<String>,
    public val timesMs: DoubleArray,
    public val values: FloatArray,
    public val rows: Int,
)
