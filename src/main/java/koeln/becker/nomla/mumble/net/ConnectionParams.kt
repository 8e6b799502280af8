package koeln.becker.nomla.mumble.net

import koeln.becker.nomla.mumble.model.Server

/**
 * Everything needed to open a connection.
 */
class ConnectionParams(
    val server: Server,
    /** Skip UDP and run the voice stream over the TCP tunnel. */
    val forceTcp: Boolean = false,
    /** Connect through Tor. Implies [tunnelVoice]. */
    val useTor: Boolean = false,
    val certificate: ByteArray? = null,
    val certificatePassword: String? = null,
    /** Pinned server certificates. */
    val trustStore: TrustStore? = null,
) {
    /** Voice goes through the TCP tunnel when TCP is forced or Tor is used. */
    val tunnelVoice: Boolean get() = forceTcp || useTor
}
