package koeln.becker.nomla.mumble.net

/**
 * Receives voice packets.
 */
interface VoicePacketHandler {
  /**
   * The handler receives each packet as a single [VoicePacket] argument.
   */
  fun onVoicePacket(packet: VoicePacket)
}
