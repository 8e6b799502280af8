package koeln.becker.nomla.mumble.model

/** Round-trip times to the server in milliseconds; [udpMs] is null until a UDP ping came back. */
data class Latency(val tcpMs: Float, val udpMs: Float?)
