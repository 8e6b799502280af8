package koeln.becker.nomla.chat

/** Why a remote image could not be turned into local bytes. */
enum class ImageError { UNSUPPORTED, MALFORMED, TOO_LARGE, NETWORK, TIMEOUT, EXTERNAL_DISABLED }
