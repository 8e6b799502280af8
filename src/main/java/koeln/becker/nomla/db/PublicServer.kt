package koeln.becker.nomla.db

/**
 * A server of the public server list, with the fields the list gives for it.
 */
data class PublicServer(
    val name: String,
    /** Whether the server's certificate is signed by a certificate authority. */
    val ca: Boolean,
    val continentCode: String,
    val country: String,
    val countryCode: String,
    /** The host name or address to connect to. */
    val ip: String,
    val port: Int,
    val region: String,
    val url: String,
)
