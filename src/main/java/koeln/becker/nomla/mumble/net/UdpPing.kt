package koeln.becker.nomla.mumble.net

/**
 * Shift count used only inside this file; the value is fixed at 5.
 */
private const val TYPE_SHIFT = 5
