package koeln.becker.nomla.mumble.net

/** Live transport statistics for one received audio source. */
data class TransportStats(
    val usingUdp: Boolean,
    val tcpPingMs: Float,
    val tcpPingVarMs: Float,
    val udpPingMs: Float,
    val udpPingVarMs: Float,
    val good: Int,
    val late: Int,
    val lost: Int,
    val resync: Int,
    /** The remote source's own client-side receive quality. */
    val remoteGood: Int,
    val remoteLate: Int,
    val remoteLost: Int,
    val remoteResync: Int,
    /** The voice socket's OS buffers, or `null` when unavailable. */
    val socket: SocketBuffers?,
)
