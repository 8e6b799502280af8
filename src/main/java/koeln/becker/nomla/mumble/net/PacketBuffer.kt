package koeln.becker.nomla.mumble.net

/**
 * A growable byte buffer that one UDP packet (voice or ping) is written into, byte by byte or as
 * Mumble varints. [array] holds the packet in its first [size] bytes; [reset] empties it for the
 * next packet without giving the memory back.
 */
internal class PacketBuffer(capacity: Int = DEFAULT_CAPACITY) {

    var array: ByteArray = ByteArray(capacity)
        private set

    var size: Int = 0
        private set

    /** Empties the buffer. */
    fun reset() {
        size = 0
    }

    /** Appends the low 8 bits of [value] as one byte. */
    fun append(value: Int) {
        ensure(1)
        array[size++] = value.toByte()
    }

    /** Appends the low 8 bits of [value] as one byte. */
    fun append(value: Long) = append(value.toInt())

    /** Appends [length] bytes of [bytes] from [offset] on. */
    fun append(bytes: ByteArray, offset: Int, length: Int) {
        ensure(length)
        System.arraycopy(bytes, offset, array, size, length)
        size += length
    }

    /**
     * Appends [value] as a Mumble varint, the inverse of [readMumbleVarint]: the leading bits of
     * the first byte say how many bytes follow, big-endian.
     */
    fun writeLong(value: Long) {
        when {
            value in 0 until ONE_BYTE_LIMIT -> append(value)
            value in 0 until TWO_BYTE_LIMIT -> {
                append(value shr SHIFT_8 or PREFIX_TWO_BYTES)
                append(value)
            }
            value in 0 until THREE_BYTE_LIMIT -> {
                append(value shr SHIFT_16 or PREFIX_THREE_BYTES)
                append(value shr SHIFT_8)
                append(value)
            }
            value in 0 until FOUR_BYTE_LIMIT -> {
                append(value shr SHIFT_24 or PREFIX_FOUR_BYTES)
                append(value shr SHIFT_16)
                append(value shr SHIFT_8)
                append(value)
            }
            value in 0 until INT_LIMIT -> {
                append(PREFIX_INT)
                appendBigEndian(value, Int.SIZE_BYTES)
            }
            else -> {
                append(PREFIX_LONG)
                appendBigEndian(value, Long.SIZE_BYTES)
            }
        }
    }

    private fun appendBigEndian(value: Long, bytes: Int) {
        for (i in bytes - 1 downTo 0) append(value ushr (i * Byte.SIZE_BITS))
    }

    /** Grows [array] so that [extra] more bytes fit. */
    private fun ensure(extra: Int) {
        if (size + extra > array.size) {
            array = array.copyOf(maxOf(array.size * 2, size + extra))
        }
    }

    private companion object {
        /** A voice packet (header, two varints and a 20 ms Opus frame) fits without growing. */
        const val DEFAULT_CAPACITY = 1024

        // Values below these limits fit in one, two, three or four varint bytes.
        const val ONE_BYTE_LIMIT = 0x80L
        const val TWO_BYTE_LIMIT = 0x4000L
        const val THREE_BYTE_LIMIT = 0x20_0000L
        const val FOUR_BYTE_LIMIT = 0x1000_0000L
        /** Values below 2^32 take the 32-bit form. */
        const val INT_LIMIT = 0x1_0000_0000L

        // First-byte markers: 10xxxxxx, 110xxxxx, 1110xxxx carry the top bits of the value.
        const val PREFIX_TWO_BYTES = 0x80L
        const val PREFIX_THREE_BYTES = 0xC0L
        const val PREFIX_FOUR_BYTES = 0xE0L
        /** 111100__: a 32-bit value follows. */
        const val PREFIX_INT = 0xF0L
        /** 111101__: a 64-bit value follows. */
        const val PREFIX_LONG = 0xF4L

        const val SHIFT_8 = 8
        const val SHIFT_16 = 16
        const val SHIFT_24 = 24
    }
}
