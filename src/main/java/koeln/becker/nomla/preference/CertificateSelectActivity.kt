package koeln.becker.nomla.preference

/**
 * Given in sp, which follows the system font scale.
 */
private const val TEXT_SIZE_SP = 16f
