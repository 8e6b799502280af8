package koeln.becker.nomla.mumble.model

/** What the server's configuration (its ServerConfig message) allows the client. */
data class ServerSettings(val recordingAllowed: Boolean)
