package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.net.TcpMessageHandler
import koeln.becker.nomla.mumble.net.VoicePacketHandler

/**
 * An open client session: transport and voice handlers, disposable.
 */
interface ManagedAudio {
    val tcpHandler: TcpMessageHandler
    val voiceHandler: VoicePacketHandler
    val currentBandwidth: Int

    fun setVoiceTargetId(id: Byte)

    fun shutdown()
}
