package koeln.becker.nomla.mumble.diagnostics

/**
 * Packets laid out as parallel columns.
 */
class FrozenPackets(
    /** Timestamp of each packet, in nanoseconds. */
    val nanos: LongArray,
    val frameNumbers: LongArray,
    val terminators: BooleanArray,
    /** Offset and length of each payload within [bytes]. */
    val offsets: IntArray,
    val lengths: IntArray,
    /** One run holding every payload, rather than an array apiece. */
    val bytes: ByteArray,
    val count: Int,
    /** Packets observed but not retained. */
    val dropped: Int,
)
