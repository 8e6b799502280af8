package koeln.becker.nomla.mumble.diagnostics

/**
 * The microphone's capture configuration.
 */
data class CaptureDescription(
    /** Sample rate of the captured frames. */
    val sampleRate: Int,
    /** The audio source, null when unknown. */
    val audioSource: Int? = null,
    val channels: Int = 1,
    val bufferFrames: Int? = null,
    /** Names of the platform effects attached to the capture. */
    val platformEffects: List<String> = emptyList(),
)
