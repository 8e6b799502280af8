package koeln.becker.nomla.mumble.exception

/** The voice stack failed. */
open class AudioException(message: String?, cause: Throwable?) : Exception(message, cause)
