package koeln.becker.nomla.chat

import java.net.Inet6Address
import java.net.InetAddress

/** Decides which addresses chat images may be fetched from. */
fun interface AddressPolicy {
    fun isAllowed(address: InetAddress): Boolean

    companion object {
        /** IPv6 unique local addresses, fc00::/7. */
        private const val UNIQUE_LOCAL_MASK = 0xFE
        private const val UNIQUE_LOCAL_PREFIX = 0xFC

        /**
         * Public addresses only: a chat image may not reach this device, the local network or a
         * multicast group.
         */
        val PUBLIC = AddressPolicy { address ->
            !(address.isLoopbackAddress || address.isAnyLocalAddress || address.isLinkLocalAddress ||
                address.isSiteLocalAddress || address.isMulticastAddress ||
                (address is Inet6Address && address.address[0].toInt() and UNIQUE_LOCAL_MASK == UNIQUE_LOCAL_PREFIX))
        }
    }
}
