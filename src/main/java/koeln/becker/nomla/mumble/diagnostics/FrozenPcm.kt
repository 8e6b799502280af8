package koeln.becker.nomla.mumble.diagnostics

/**
 * PCM chunks laid out as parallel columns.
 */
class FrozenPcm(
    val nanos: LongArray,
    val rates: IntArray,
    /** Sample count of each chunk; the chunks are packed apiece-after-the-other in [samples]. */
    val lengths: IntArray,
    /** One run holding every chunk, rather than an array apiece. */
    val samples: ShortArray,
    val frames: Int,
)
