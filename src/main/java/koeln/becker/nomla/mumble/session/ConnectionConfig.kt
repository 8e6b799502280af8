package koeln.becker.nomla.mumble.session

import koeln.becker.nomla.mumble.model.Server

/**
 * Everything a connection is opened with. Two configs are equal when their contents are, the
 * certificate's bytes included: a change of any field needs a reconnect
 * ([SessionConfig.needsReconnectAfter]).
 */
public data class ConnectionConfig(
    /** The server to connect to; null when there is none. */
    val server: Server? = null,
    /** The client name the server shows for us (the release of our Version message). */
    val clientName: String = DEFAULT_CLIENT_NAME,
    /** Voice over the TCP connection, never UDP. */
    val forceTcp: Boolean = false,
    /** Connect through Tor (Orbot's SOCKS proxy); voice goes over TCP. */
    val useTor: Boolean = false,
    /** The client certificate to log in with; none when null. */
    val certificate: ClientCertificate? = null,
    /** The trust store of pinned server certificates, its password and its format (e.g. BKS). */
    val trustStorePath: String? = null,
    val trustStorePassword: String? = null,
    val trustStoreFormat: String? = null,
    /** The user keys we muted or ignored locally on this server before. */
    val localMuteHistory: Collection<String> = emptyList(),
    val localIgnoreHistory: Collection<String> = emptyList(),
) {
    private companion object {
        const val DEFAULT_CLIENT_NAME = "Nomla"
    }
}

/**
 * A client certificate as a PKCS#12 file ([pkcs12]) and its [password]. Equal when the bytes and
 * the password are.
 */
public class ClientCertificate(public val pkcs12: ByteArray, public val password: String?) {

    override fun equals(other: Any?): Boolean =
        other is ClientCertificate && pkcs12.contentEquals(other.pkcs12) && password == other.password

    override fun hashCode(): Int = 31 * pkcs12.contentHashCode() + password.hashCode()
}
