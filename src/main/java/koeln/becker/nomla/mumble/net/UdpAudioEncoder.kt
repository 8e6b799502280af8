package koeln.becker.nomla.mumble.net

/**
 * Hand-rolled encoder for Opus UDP audio packets, for both the legacy and the protobuf transport.
 * Writes into a [PacketBuffer]; varints are written by hand.
 */
internal object UdpAudioEncoder {
    // The two protobuf UDP message kinds, written as the leading varint: Audio = 0, Ping = 1.
    const val PROTOBUF_AUDIO = 0
    const val PROTOBUF_PING = 1

    // Audio message field tags, packed as (fieldNumber << 3) | wiretype.
    private const val TAG_TARGET = 1 shl 3
    private const val TAG_FRAME_NUMBER = 4 shl 3
    /**
     * Wiretype 2 marks length-delimited bytes. The other tags use wiretype 0, varint.
     */
    private const val TAG_OPUS_DATA = (5 shl 3) or 2
    private const val TAG_IS_TERMINATOR = 16 shl 3

    // Legacy header: Type(3 bits) | Target(5 bits), then the frame number.
    private val LEGACY_OPUS = NomlaUdpMessageType.UDPVoiceOpus.ordinal shl 5
    private const val LEGACY_TARGET_MASK = 0x1f
    private const val LEGACY_TERMINATOR: Long = 0x2000

    /**
     * Write the Opus audio packet header — everything up to and including the `opus_data` length
     * prefix — so the caller can then append the `opus_data` bytes in place. [opusLength] is the
     * byte length the caller will append.
     */
    fun writeHeader(
        protocol: UdpProtocol,
        packet: PacketBuffer,
        target: Int,
        frameNumber: Long,
        opusLength: Int,
        terminator: Boolean,
    ) {
        if (protocol == UdpProtocol.LEGACY) {
            // Target is cut to 5 bits so it cannot spill into the type bits.
            packet.append(LEGACY_OPUS or (target and LEGACY_TARGET_MASK))
            packet.writeLong(frameNumber)
            // The terminator flag shares this field with the length, so opusLength must stay below
            // 0x2000.
            packet.writeLong(opusLength.toLong() or (if (terminator) LEGACY_TERMINATOR else 0))
            // opus_data follows in place.
        } else {
            packet.append(PROTOBUF_AUDIO) // message-type varint
            // The 32-bit mask keeps a negative target from sign-extending into a ten-byte varint.
            writeVarint(packet, TAG_TARGET.toLong()); writeVarint(packet, target.toLong() and 0xffff_ffffL)
            // Zero fields are left out, since protobuf reads an absent field as zero.
            if (frameNumber != 0L) { writeVarint(packet, TAG_FRAME_NUMBER.toLong()); writeVarint(packet, frameNumber) }
            if (opusLength > 0) { writeVarint(packet, TAG_OPUS_DATA.toLong()); writeVarint(packet, opusLength.toLong()) }
            // opus_data bytes follow in place (skipped when 0), then [writeTrailer] adds the terminator.
        }
    }

    /**
     * Write anything that must come **after** the opus_data bytes: the protobuf
     * `is_terminator` flag (the legacy flag is already in the [writeHeader] header). Call once
     * the caller has appended the opus_data bytes.
     */
    fun writeTrailer(protocol: UdpProtocol, packet: PacketBuffer, terminator: Boolean) {
        if (protocol == UdpProtocol.PROTOBUF && terminator) {
            writeVarint(packet, TAG_IS_TERMINATOR.toLong())
            writeVarint(packet, 1)
        }
    }

    /** Unsigned LEB128 encoding of a 64-bit value. */
    private fun writeVarint(packet: PacketBuffer, value: Long) {
        var v = value
        // Testing for bits above 0x7f, not v > 0x7f, also ends negative values, because ushr
        // shifts in zeros. 300 encodes as 0xAC 0x02.
        while ((v and 0x7fL.inv()) != 0L) { // while > 0x7f
            packet.append((v and 0x7fL) or 0x80L)
            v = v ushr 7
        }
        packet.append(v)
    }
}
