package koeln.becker.nomla.diagnostics

/**
 * How far a value may stray before it is worth a second look.
 */
enum class Rating { GOOD, MEDIUM, BAD }
