package koeln.becker.nomla.diagnostics

/** "–" for a value that is missing. */
internal fun none(value: String?): String = value ?: "–"
