package koeln.becker.nomla.mumble.audio.capture

/**
 * Which acoustic-echo-cancellation engine the capture preprocessor uses; [preferenceValue] is the value
 * stored in the preferences.
 */
enum class EchoCancellationMode(val preferenceValue: String) {
    /**
     * These strings are what gets saved in preferences, so renaming one leaves already-saved
     * settings without a matching mode.
     */
    NONE("none"),
    WEBRTC("webrtc"),
}
