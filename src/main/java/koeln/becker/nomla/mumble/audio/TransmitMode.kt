package koeln.becker.nomla.mumble.audio

/**
 * preferenceValue differs from the constant name, for example PUSH_TO_TALK is "ptt".
 */
enum class TransmitMode(val preferenceValue: String) {
    /**
     * Microphone opens on detected speech.
     */
    VOICE_ACTIVITY("voiceActivity"),

    /**
     * Microphone opens only while the user holds the talk button.
     */
    PUSH_TO_TALK("ptt"),

    /**
     * Microphone is open continuously.
     */
    CONTINUOUS("continuous"),
}
