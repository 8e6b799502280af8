package koeln.becker.nomla.mumble.model

import java.util.Locale

/**
 * A server to connect to, with the login used there. [id] is the row of a saved favourite; a
 * server that is not stored (yet) has a negative id.
 */
data class Server(
    val id: Long,
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val password: String?,
)

/**
 * The server the local volumes, mutes and ignores of its users are stored for: lower-case host and
 * port, so they hold on every entry that names the same server. Null when the host is blank.
 */
val Server.localVolumeScope: String?
    get() = host.trim().lowercase(Locale.ROOT).takeIf { it.isNotEmpty() }?.let { "$it:$port" }
