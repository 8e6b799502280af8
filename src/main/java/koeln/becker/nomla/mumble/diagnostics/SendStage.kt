package koeln.becker.nomla.mumble.diagnostics

/**
 * A tap point in the mic send path, from the raw microphone out to the frame leaving for the server.
 *
 * The order here is the order audio moves through the pipeline.
 */
public enum class SendStage(public val trackId: String) {
    /** As captured. */
    MIC_RAW("1_mic_raw"),

    /** After the resampler. */
    RESAMPLED("2_resampled"),

    /** After WebRTC audio-processing. */
    APM("3_apm"),

    /** After the noise suppressor. */
    DENOISED("4_denoised"),

    /** After the gate. */
    GATED("5_gate"),

    /** The frame as sent. */
    SENT("6_sent");
}
