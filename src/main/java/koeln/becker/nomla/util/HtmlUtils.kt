package koeln.becker.nomla.util

/**
 * One hex digit holds 4 bits, so a byte needs two digits.
 */
private const val NIBBLE_BITS = 4

private const val HEX_RADIX = 16

private const val ESCAPE_LENGTH = 3
