package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.net.TcpMessageHandler
import koeln.becker.nomla.mumble.net.VoicePacketHandler

/**
 * Wraps an [AudioHandler] so it conforms to [ManagedAudio].
 *
 * Both handler views are the same object, cast to the narrower interface
 * type expected by the session.
 */
class AudioHandlerAdapter(private val handler: AudioHandler) : ManagedAudio {
    override val tcpHandler: TcpMessageHandler get() = handler
    override val voiceHandler: VoicePacketHandler get() = handler

    /**
     * Read through on each call, never cached here.
     */
    override val currentBandwidth: Int get() = handler.currentBandwidth

    override fun setVoiceTargetId(id: Byte) = handler.setVoiceTargetId(id)

    override fun shutdown() = handler.shutdown()
}
