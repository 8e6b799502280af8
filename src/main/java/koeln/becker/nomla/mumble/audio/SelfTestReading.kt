package koeln.becker.nomla.mumble.audio

/**
 * One reading of the self-test.
 *
 * @param voicePlaying whether voice is currently playing.
 */
data class SelfTestReading(
    val meter: MeterReading,
    val phase: SelfTestPhase,
    val voicePlaying: Boolean,
    /** Whole percent of the playback the detector classified as voice; null before the LISTEN phase runs. */
    val heardPercent: Int?,
    /** Whole percent of the not-voice playback the detector opened on (false activations); null before the LISTEN phase runs. */
    val falseOpenPercent: Int?,
    /** Level of the recorded voice the gate kept, in dB; null before the TALK phase runs. */
    val keptDb: Float? = null,
)
