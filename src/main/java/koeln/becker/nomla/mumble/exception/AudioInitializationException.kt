package koeln.becker.nomla.mumble.exception

/** Audio capture or playback could not be set up. */
class AudioInitializationException(message: String?, cause: Throwable?) : AudioException(message, cause) {
    constructor(message: String) : this(message, null)
    constructor(cause: Throwable) : this(cause.message, cause)
}
