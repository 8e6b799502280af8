package koeln.becker.nomla.mumble.diagnostics

/** One track of the capture: 16-bit PCM samples at [sampleRate]. */
class CapturedTrack(
    val id: String,
    val sampleRate: Int,
    val samples: ShortArray,
    /** Whether the track was taken on the send side. */
    val sendSide: Boolean,
)
