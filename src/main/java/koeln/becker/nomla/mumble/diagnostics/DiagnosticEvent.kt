package koeln.becker.nomla.mumble.diagnostics

/** One instant event, ready for the CSV. */
data class DiagnosticEvent(
    val timeMs: Double,
    val name: String,
    val value: String,
)
