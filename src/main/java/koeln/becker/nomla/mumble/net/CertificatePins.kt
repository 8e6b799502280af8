package koeln.becker.nomla.mumble.net

import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Locale
import kotlin.text.HexFormat
import kotlin.text.toHexString

/**
 * Computes the SHA-256 fingerprint of an X.509 certificate as a lowercase
 * contiguous hex string. Used as the stable identity for trust pins.
 */
@OptIn(ExperimentalStdlibApi::class)
object CertificatePins {
    /** Lowercase colon-separated hex bytes. */
    private val COLON_HEX = HexFormat {
        bytes {
            byteSeparator = ":"
        }
    }

    fun fingerprint(certificate: X509Certificate): String = fingerprint(certificate.encoded)

    /**
     * The default HexFormat is lowercase with no separators, so 32 digest bytes become 64 hex
     * characters, the form pins are compared in.
     */
    fun fingerprint(encoded: ByteArray): String = digest(encoded, "SHA-256").toHexString()

    /**
     * Digest [encoded] with [algorithm] and render the bytes as a colon-separated
     * lowercase hex string.
     */
    fun displayFingerprint(encoded: ByteArray, algorithm: String): String =
        digest(encoded, algorithm).toHexString(COLON_HEX)

    /**
     * An unknown algorithm name makes getInstance throw NoSuchAlgorithmException.
     */
    private fun digest(encoded: ByteArray, algorithm: String): ByteArray =
        MessageDigest.getInstance(algorithm).digest(encoded)

    /**
     * Canonical key used to group certificates for a host. Pin lookups compare
     * this form, not exact alias matches.
     */
    fun aliasFor(host: String): String = host.trim().trimEnd('.').lowercase(Locale.ROOT)

    /**
     * All pinned SHA-256 fingerprints stored for [host] in [trustStore], matching
     * aliases on [aliasFor].
     */
    fun forHost(trustStore: KeyStore?, host: String): Set<String> {
        // Without a store nothing is pinned.
        if (trustStore == null) return emptySet()
        val target = aliasFor(host)
        // Aliases are compared after aliasFor, so "Example.COM." and "example.com" pin to the same
        // host.
        return trustStore.aliases().toList()
            .filter { aliasFor(it) == target }
            .mapNotNull { trustStore.getCertificate(it) as? X509Certificate }
            .map { fingerprint(it) }
            .toSet()
    }
}
