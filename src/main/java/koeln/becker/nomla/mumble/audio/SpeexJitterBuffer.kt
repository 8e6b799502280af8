package koeln.becker.nomla.mumble.audio

/** Jitter buffer result meta slots. */
private const val META_LENGTH = 0

private const val META_USER_DATA = 4

/**
 * Must exceed the highest slot index, META_USER_DATA, so every slot fits.
 */
private const val META_SIZE = 5 // result int[] length
