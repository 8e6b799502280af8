/*
 * Appends datagrams into parallel per-row arrays and one shared byte array. write fills the next
 * row and advances the byte cursor. freeze copies only the filled rows and bytes. count,
 * byteCursor and dropped only ever grow here.
 */
package koeln.becker.nomla.mumble.diagnostics

/**
 * Buffer for exact media datagrams between two telemetry snapshots.
 *
 * <p>Writes must not block the audio path, so a full buffer drops the newest datagram and counts
 * it as dropped.
 */
internal class PacketRing(private val capacityPackets: Int, capacityBytes: Int) {
    @Volatile private var count = 0
    private var byteCursor = 0
    private val nanos = LongArray(capacityPackets)
    private val frameNumbers = LongArray(capacityPackets)
    private val terminators = BooleanArray(capacityPackets)
    private val offsets = IntArray(capacityPackets)
    private val lengths = IntArray(capacityPackets)
    private val bytes = ByteArray(capacityBytes)
    @Volatile private var dropped = 0

    fun write(
        data: ByteArray,
        offset: Int,
        length: Int,
        frameNumber: Long,
        terminator: Boolean,
        nanos: Long,
    ): Boolean {
        val row = count
        // A write is rejected when the rows are full, the length is negative, or the bytes do not
        // fit. For example, with capacity 1000, a cursor at 900 and a length of 150, the write is
        // dropped.
        if (row >= capacityPackets || length < 0 || length > bytes.size - byteCursor) {
            dropped++
            return false
        }
        data.copyInto(bytes, byteCursor, offset, offset + length)
        this.nanos[row] = nanos
        this.frameNumbers[row] = frameNumber
        this.terminators[row] = terminator
        offsets[row] = byteCursor
        lengths[row] = length
        byteCursor += length
        // count is raised last, after the row's fields are stored.
        count = row + 1
        return true
    }

    fun freeze(): FrozenPackets {
        val n = count
        // Bytes used equal the end of the last row. For example, rows at offset 0 length 40 and
        // offset 40 length 60 give 100.
        val used = if (n == 0) 0 else offsets[n - 1] + lengths[n - 1]
        return FrozenPackets(
            nanos.copyOf(n),
            frameNumbers.copyOf(n),
            terminators.copyOf(n),
            offsets.copyOf(n),
            lengths.copyOf(n),
            bytes.copyOf(used),
            n,
            dropped,
        )
    }
}
