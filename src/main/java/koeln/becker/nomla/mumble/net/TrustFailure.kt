package koeln.becker.nomla.mumble.net

/** Why a server's certificate failed trust verification. */
enum class TrustFailure { NONE, UNTRUSTED, CHANGED }
