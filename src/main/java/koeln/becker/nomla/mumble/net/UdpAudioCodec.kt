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
