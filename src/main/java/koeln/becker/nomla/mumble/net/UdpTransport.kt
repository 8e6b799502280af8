package koeln.becker.nomla.mumble.net

/**
 * Minimal surface the protocol engine needs from a UDP transport.
 */
interface UdpTransport {
  /** Connect to `host:port`. */
  fun connect(host: String, port: Int)

  /** Stop and close. */
  fun disconnect()

  /** True while the transport is running. */
  fun isRunning(): Boolean

  /** Send `length` bytes from `data` as one datagram. */
  fun sendMessage(data: ByteArray, length: Int)

  /** Socket buffer settings, or null when the implementation has none. */
  val socketBuffers: SocketBuffers?
    get() = null
}
