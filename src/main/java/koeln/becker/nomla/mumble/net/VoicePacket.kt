package koeln.becker.nomla.mumble.net

/**
 * One voice packet from the server, in either UDP dialect: who speaks ([session]), in which
 * [codec], to which [target] (0 normal talking, 1 shout or channel whisper, 2 direct whisper,
 * 31 loopback), the [frameNumber] of its first frame and its [data]. For Opus, [data] is the
 * Opus packet and [isTerminator] marks the end of a transmission.
 */
class VoicePacket(
    val codec: NomlaUdpMessageType,
    val target: Int,
    val session: Int,
    val frameNumber: Long,
    val data: ByteArray,
    val isTerminator: Boolean,
)
