package koeln.becker.nomla.preference

/**
 * File-private, so only code in this file can read it.
 */
private const val DEFAULT_MAX: Int = 100
