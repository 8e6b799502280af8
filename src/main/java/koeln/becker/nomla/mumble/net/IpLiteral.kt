package koeln.becker.nomla.mumble.net

import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Recognises IP-address literals in hostnames.
 *
 * Addresses are parsed numerically, without name resolution.
 */
internal object IpLiteral {
    private const val IPV4_PARTS = 4
    private const val OCTET_MAX = 255
    private val DIGITS_AND_DOTS = Regex("[0-9.]+")
    /**
     * Octets take one to three digits with no leading zeros, so values up to 999 still match.
     */
    private val DOTTED_QUAD = Regex("(0|[1-9]\\d{0,2})(\\.(0|[1-9]\\d{0,2})){3}")
    private val IPV6_CHARS = Regex("[0-9a-fA-F:.]+")

    /** True when [host] looks like a numeric IPv4 or IPv6 address. */
    fun isIpLiteral(host: String): Boolean =
        host.contains(':') || host.matches(DIGITS_AND_DOTS)

    /** Parses [literal] as an IPv4 or IPv6 address without resolving names. */
    fun parse(literal: String): InetAddress? = when {
        literal.matches(DOTTED_QUAD) -> {
            val octets = literal.split('.').map { it.toInt() }
            if (octets.size == IPV4_PARTS && octets.all { it <= OCTET_MAX }) {
                InetAddress.getByAddress(ByteArray(IPV4_PARTS) { octets[it].toByte() })
            } else {
                null
            }
        }
        // Only colon-bearing strings of hex digits, colons and dots get here; an invalid one maps
        // to null.
        literal.contains(':') && literal.matches(IPV6_CHARS) -> // IPv6 by JVM rules
            try {
                InetAddress.getByName(literal)
            } catch (_: UnknownHostException) {
                null
            }
        else -> null
    }
}
