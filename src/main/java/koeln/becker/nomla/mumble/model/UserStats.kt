package koeln.becker.nomla.mumble.model

/**
 * The statistics the server sent about the user with this [session] (a UserStats message). A
 * field the server left out, as it does for details we may not see, is null.
 */
data class UserStats(
    val session: Int,
    /** The client's version as major.minor.patch. */
    val version: String? = null,
    /** The client's name for its release. */
    val release: String? = null,
    /** The operating system and its version. */
    val os: String? = null,
    /** The IP address the user connects from. */
    val address: String? = null,
    val tcpPing: Ping? = null,
    val udpPing: Ping? = null,
    /** The voice packets the server got from the user. */
    val fromClient: Packets? = null,
    /** The voice packets the user got from the server, as the user's client reported them. */
    val fromServer: Packets? = null,
    /** The user's voice bandwidth in bytes per second. */
    val bandwidth: Int? = null,
    val onlineSeconds: Int? = null,
    val idleSeconds: Int? = null,
    /** Whether the user's certificate is signed by a trusted authority; null when not sent. */
    val strongCertificate: Boolean? = null,
) {
    /** Round-trip time in milliseconds: the average and its variance. */
    data class Ping(val average: Float, val variance: Float)

    /** Voice packet counts: in order, late, lost and resynchronised. */
    data class Packets(val good: Int, val late: Int, val lost: Int, val resync: Int)
}
