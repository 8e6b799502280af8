package koeln.becker.nomla.mumble.net

/** The OS buffer sizes of the voice socket (SO_SNDBUF and SO_RCVBUF), in bytes. */
data class SocketBuffers(val sendBytes: Int, val receiveBytes: Int)
