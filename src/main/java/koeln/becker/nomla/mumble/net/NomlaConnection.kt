package koeln.becker.nomla.mumble.net

/**
 * A shift of 5 moves a type by five bits, a factor of 32.
 */
private const val LEGACY_TYPE_SHIFT = 5
