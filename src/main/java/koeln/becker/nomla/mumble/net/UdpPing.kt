package koeln.becker.nomla.mumble.net

import com.google.protobuf.InvalidProtocolBufferException
import koeln.becker.nomla.mumble.protobuf.MumbleUDP

/**
 * Shift count used only inside this file; the value is fixed at 5.
 */
private const val TYPE_SHIFT = 5

/**
 * The UDP ping that tells whether UDP works and how long a round trip takes: the client sends a
 * timestamp, the server echoes it. Legacy: `[0x20][Mumble varint timestamp]`; protobuf:
 * `[0x01][MumbleUDP.Ping]`.
 */
internal object UdpPing {

    private val LEGACY_HEADER = NomlaUdpMessageType.UDPPing.ordinal shl TYPE_SHIFT

    /** Writes a ping carrying [timestamp] into [packet]. */
    fun write(protocol: UdpProtocol, timestamp: Long, packet: PacketBuffer) {
        if (protocol == UdpProtocol.LEGACY) {
            packet.append(LEGACY_HEADER)
            packet.writeLong(timestamp)
        } else {
            packet.append(UdpAudioEncoder.PROTOBUF_PING)
            val ping = MumbleUDP.Ping.newBuilder().setTimestamp(timestamp).build().toByteArray()
            packet.append(ping, 0, ping.size)
        }
    }

    /** The timestamp of the echoed ping in the first [length] bytes of [data], or null if malformed. */
    fun readTimestamp(protocol: UdpProtocol, data: ByteArray, length: Int): Long? =
        if (protocol == UdpProtocol.LEGACY) {
            val reader = WireReader()
            reader.start(data, 1, length)
            reader.readMumbleVarint().takeIf { reader.ok }
        } else {
            try {
                MumbleUDP.Ping.parseFrom(data.copyOfRange(1, length)).timestamp
            } catch (e: InvalidProtocolBufferException) {
                null
            }
        }
}
