package koeln.becker.nomla.mumble.diagnostics

/** Nanoseconds per millisecond. */
private const val NANOS_PER_MS = 1e6
