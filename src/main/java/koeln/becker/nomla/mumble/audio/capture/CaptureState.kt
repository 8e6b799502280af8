package koeln.becker.nomla.mumble.audio.capture

/** Where the microphone capture of a running voice stack stands, as the handler reports it. */
enum class CaptureState {
    /** Capturing, and the platform lets the microphone be heard. */
    Active,

    /** Capturing, but the platform silences the microphone (another app or a call has it). */
    Silenced,

    /** The capture has ended. */
    Stopped,
}
