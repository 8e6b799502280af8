package koeln.becker.nomla.mumble.model

/**
 * What the server told about itself during the handshake: its Version message, the bandwidth
 * limit of ServerSync and whether it speaks Opus (CodecVersion).
 */
data class ServerInfo(
    val versionV2: Long,
    val release: String,
    val os: String,
    val osVersion: String,
    val maxBandwidth: Int,
    val opus: Boolean,
)
