package koeln.becker.nomla.mumble.exception

/** A native codec call failed. */
class NativeAudioException(message: String) : AudioException(message, null)
