package koeln.becker.nomla.mumble.diagnostics

/**
 * A point-in-time read of the playback chain: the values about the output device and the mix.
 */
public data class PlaybackReading(
    /** Whether the last mix reached the track. */
    val played: Boolean,
    /** The last mixed block's level. */
    val mixRmsDbfs: Float,
    val mixPeakDbfs: Float,
    /** The highest mix peak held by the meter. */
    val mixPeakHoldDbfs: Float,
    /** Samples pinned at full scale. */
    val mixClippedSamples: Long,
    /** Underruns reported by the output. */
    val underruns: Int,
    /** The track's buffer size in frames. */
    val trackBufferFrames: Int,
    /** The output's latency in milliseconds; null when not known. */
    val outputLatencyMs: Float?,
    /** Speakers that contributed to the last mixed block. */
    val activeSpeakers: Int,
)
