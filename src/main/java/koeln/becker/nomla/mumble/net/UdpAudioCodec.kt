package koeln.becker.nomla.mumble.net

/** Protobuf wiretypes. */
private const val WIRE_VARINT = 0
private const val WIRE_FIXED64 = 1
private const val WIRE_LENGTH_DELIMITED = 2
private const val WIRE_FIXED32 = 5

/**
 * Masks a Long down to its low 32 bits, the unsigned value of an Int.
 */
private const val UINT32_MASK: Long = 0xffff_ffff

// LEB128 varint byte layout: 7 payload bits per byte, 0x80 continuation bit.
private const val VARINT_CONTINUATION: Long = 0x80
private const val VARINT_PAYLOAD: Long = 0x7f
private const val VARINT_SHIFT: Int = 7

/** The Opus size varint of the legacy dialect: the length, and this bit for the last packet. */
private const val LEGACY_TERMINATOR = 0x2000L
private const val LEGACY_OPUS_LENGTH_MASK = 0x1FFFL
private const val LEGACY_TYPE_SHIFT = 5
private const val LEGACY_TARGET_MASK = 0x1F

// MumbleUDP.Audio field numbers the client reads.
private const val FIELD_CONTEXT = 2
private const val FIELD_SENDER_SESSION = 3
private const val FIELD_FRAME_NUMBER = 4
private const val FIELD_OPUS_DATA = 5
private const val FIELD_IS_TERMINATOR = 16
private const val TAG_FIELD_SHIFT = 3
private const val TAG_WIRE_MASK = 7

/**
 * Reads the voice packets the server sends, in either dialect, into [VoicePacket]s; the inverse
 * of [UdpAudioEncoder] plus the sender's session that the server adds.
 */
internal object UdpAudioCodec {

    /**
     * The voice packet in the first [length] bytes of [data] (decrypted, its type byte first),
     * or null when it is malformed.
     */
    fun decode(protocol: UdpProtocol, data: ByteArray, length: Int): VoicePacket? {
        val reader = WireReader()
        reader.start(data, 1, length)
        val packet = if (protocol == UdpProtocol.LEGACY) {
            decodeLegacy(data[0].toInt() and 0xFF, reader)
        } else {
            decodeProtobuf(reader)
        }
        return packet?.takeIf { reader.ok }
    }

    /**
     * `[type << 5 | target][varint session][varint frame number]`, then for Opus
     * `[varint length | 0x2000 if last][Opus bytes]`; positional data may follow and is ignored.
     * For the other codecs the rest of the packet is the data.
     */
    private fun decodeLegacy(header: Int, reader: WireReader): VoicePacket? {
        val codec = NomlaUdpMessageType.entries.getOrNull(header ushr LEGACY_TYPE_SHIFT) ?: return null
        val session = reader.readMumbleVarint().toInt()
        val frameNumber = reader.readMumbleVarint()
        var terminator = false
        val size = if (codec == NomlaUdpMessageType.UDPVoiceOpus) {
            val header = reader.readMumbleVarint()
            terminator = header and LEGACY_TERMINATOR != 0L
            (header and LEGACY_OPUS_LENGTH_MASK).toInt()
        } else {
            reader.remaining
        }
        if (!reader.ok || size > reader.remaining) return null
        val opus = reader.take(size)
        return VoicePacket(codec, header and LEGACY_TARGET_MASK, session, frameNumber, opus, terminator)
    }

    /** A MumbleUDP.Audio message; unknown fields are skipped. */
    private fun decodeProtobuf(reader: WireReader): VoicePacket? {
        var context = 0
        var session = 0
        var frameNumber = 0L
        var opus = ByteArray(0)
        var terminator = false
        while (reader.ok && reader.remaining > 0) {
            val tag = reader.readVarint()
            val field = (tag ushr TAG_FIELD_SHIFT).toInt()
            val wireType = (tag and TAG_WIRE_MASK.toLong()).toInt()
            when {
                wireType == WIRE_VARINT && field == FIELD_CONTEXT -> context = (reader.readVarint() and UINT32_MASK).toInt()
                wireType == WIRE_VARINT && field == FIELD_SENDER_SESSION -> session = (reader.readVarint() and UINT32_MASK).toInt()
                wireType == WIRE_VARINT && field == FIELD_FRAME_NUMBER -> frameNumber = reader.readVarint()
                wireType == WIRE_VARINT && field == FIELD_IS_TERMINATOR -> terminator = reader.readVarint() != 0L
                wireType == WIRE_LENGTH_DELIMITED && field == FIELD_OPUS_DATA -> opus = reader.take(reader.readLength())
                // target (1, client to server), positional data (6), volume adjustment (7).
                else -> reader.skip(wireType)
            }
        }
        return VoicePacket(NomlaUdpMessageType.UDPVoiceOpus, context, session, frameNumber, opus, terminator)
    }

    private fun WireReader.take(count: Int): ByteArray = ByteArray(count) { next().toByte() }
}
