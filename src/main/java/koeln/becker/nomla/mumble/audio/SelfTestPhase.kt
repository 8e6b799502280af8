package koeln.becker.nomla.mumble.audio

/** Which half of the self-test is running. */
enum class SelfTestPhase {
    /** Measuring how much of the playback the detector hears. */
    LISTEN,
    /** Measuring whether the user's voice passes the detector. */
    TALK,
}
