package koeln.becker.nomla.mumble.audio.capture

/**
 * Which in-process noise suppressor the capture preprocessor runs; [preferenceValue] is the value stored
 * in the preferences.
 */
enum class NoiseSuppressionMode(val preferenceValue: String) {
    /**
     * These strings are what gets saved in preferences, so renaming one leaves already-saved
     * settings without a matching mode.
     */
    NONE("none"),
    SPEEX("speex"),
    RNNOISE("rnnoise"),
}
