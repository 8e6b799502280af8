package koeln.becker.nomla

/**
 * What a headset's talk or play/pause key does while connected; [preferenceValue] is the value
 * stored in the preferences (R.array.mediaButtonActionValues).
 */
enum class MediaButtonAction(val preferenceValue: String) {
    /** The key is left to other apps. */
    NONE("none"),

    /** The key toggles self-mute. */
    MUTE("mute"),

    /** The key toggles talking in push-to-talk, self-mute otherwise. */
    AUTO("auto"),
}
