package koeln.becker.nomla.mumble.diagnostics

/** Statistics of the TCP control channel and the UDP media channel. */
data class NetworkReading(
    val usingUdp: Boolean,
    val tcpPingMs: Float,
    val tcpPingVarMs: Float,
    val udpPingMs: Float,
    val udpPingVarMs: Float,
    val good: Int,
    val late: Int,
    val lost: Int,
    val resync: Int,
    val remoteGood: Int,
    val remoteLate: Int,
    val remoteLost: Int,
    val remoteResync: Int,
    val sendBufferBytes: Int?,
    val receiveBufferBytes: Int?,
    /** Additional named measurements; empty unless supplied. */
    val extra: Map<String, Float> = emptyMap(),
)
