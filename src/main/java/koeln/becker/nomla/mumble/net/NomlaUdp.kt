package koeln.becker.nomla.mumble.net

private const val MIN_DATAGRAM_BYTES = 5
/**
 * 5_000_000 microseconds is five seconds.
 */
private const val RESYNC_AFTER_MICROS = 5_000_000
