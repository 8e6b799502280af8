package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.audio.capture.InputMode
import koeln.becker.nomla.mumble.model.UserState
import koeln.becker.nomla.mumble.net.NomlaUdpMessageType
import koeln.becker.nomla.mumble.net.UdpProtocol

/** What the voice stack takes from one synchronized connection. */
data class AudioSessionParams(
    /** Our own user; its mute flags seed [SelfMuteState]. */
    val self: UserState,
    /** The server's bandwidth limit for our voice, bits per second. */
    val maxBandwidth: Int,
    /** The codec to send with: Opus, or null when the server has none (nothing is sent then). */
    val codec: NomlaUdpMessageType?,
    /** The voice target: 0 talks to the channel, 1..30 whisper to a registered target. */
    val targetId: Byte,
    /** Decides per frame whether it is sent. */
    val inputMode: InputMode,
    /** The dialect the voice packets are written in. */
    val udpProtocol: UdpProtocol,
)
