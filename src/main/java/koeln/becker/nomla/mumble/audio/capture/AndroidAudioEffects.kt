package koeln.becker.nomla.mumble.audio.capture

/**
 * Whether each Android audio effect is enabled. See
 * [koeln.becker.nomla.mumble.audio.capture.AudioSourcePolicy].
 */
data class AndroidAudioEffects(
    val noiseSuppressor: Boolean = false,
    val automaticGainControl: Boolean = false,
) {
    /**
     * True if either effect is on; both are off by default.
     */
    val any: Boolean get() = noiseSuppressor || automaticGainControl
}
