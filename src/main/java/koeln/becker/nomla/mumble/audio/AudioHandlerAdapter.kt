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
    /**
     * Cast runs on every read and throws ClassCastException if the handler lacks this interface.
     */
    override val tcpHandler: TcpMessageHandler get() = handler as TcpMessageHandler
    override val voiceHandler: VoicePacketHandler get() = handler as VoicePacketHandler

    /**
     * Read through on each call, never cached here.
     */
    override val currentBandwidth: Int get() = handler.currentBandwidth

    override fun setVoiceTargetId(id: Byte) = handler.setVoiceTargetId(id)

    override fun shutdown() = handler.shutdown()
}
