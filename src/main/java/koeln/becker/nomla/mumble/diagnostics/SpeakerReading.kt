package koeln.becker.nomla.mumble.diagnostics

/**
 * One speaker's playback state: packet counters and levels.
 */
public data class SpeakerReading(
    val session: Int,
    // Voice track id, if the speaker has one.
    val track: Int?,
    val availablePackets: Int,
    val concealedFrames: Int,
    val decodeErrors: Int,
    val lostPackets: Int,
    val latePackets: Int,
    val rmsDbfs: Float,
    val peakDbfs: Float,
)
