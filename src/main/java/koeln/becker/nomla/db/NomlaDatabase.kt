package koeln.becker.nomla.db

import koeln.becker.nomla.mumble.model.LocalUserSettings
import koeln.becker.nomla.mumble.model.Server

/**
 * What the app keeps across runs. Every call blocks on storage, so it is made only inside
 * [NomlaRepository.io] or [NomlaRepository.launchIo].
 */
interface NomlaDatabase {
    /** The favourite servers, in the order they were added. */
    val servers: List<Server>

    /** Stores [server] as a new favourite, whatever its id; returns it with the id it got. */
    fun addServer(server: Server): Server

    /** Stores the fields of [server] for the favourite with its id. */
    fun updateServer(server: Server)

    /** Removes the favourite with the id of [server], with its pinned channels and access tokens. */
    fun removeServer(server: Server)

    /** The client certificates, in the order they were added. */
    val certificates: List<DatabaseCertificate>

    /** The PKCS#12 file of certificate [id]; null when there is no such certificate. */
    fun getCertificateData(id: Long): ByteArray?

    /** Stores a client certificate: [data] is a PKCS#12 file without a password. */
    fun addCertificate(name: String, data: ByteArray): DatabaseCertificate

    /** The ids of the channels pinned on server [serverId]. */
    fun getPinnedChannels(serverId: Long): Set<Int>

    fun setChannelPinned(serverId: Long, channelId: Int, pinned: Boolean)

    /** The access tokens sent to server [serverId], in the order they were added. */
    fun getAccessTokens(serverId: Long): List<String>

    /** Adds [token] to the access tokens of server [serverId], after those it has. */
    fun addAccessToken(serverId: Long, token: String)

    /** Removes [token] from the access tokens of server [serverId]. */
    fun removeAccessToken(serverId: Long, token: String)

    /** The volumes, local mutes and ignores of the users of the server [scope] names. */
    fun getLocalUsers(scope: String): LocalUserSettings
}
