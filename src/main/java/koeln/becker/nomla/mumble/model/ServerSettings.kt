package koeln.becker.nomla.mumble.model

/**
 * What the server's configuration (its ServerConfig message) allows the client; a null
 * [imageMessageLength] (in bytes) was never sent.
 */
data class ServerSettings(val recordingAllowed: Boolean, val imageMessageLength: Int?)
