/*
 * Writes twelve values as Mumble varints into one PacketBuffer and reads them back, both with
 * WireReader and with the standalone readMumbleVarint.
 */
package koeln.becker.nomla.mumble.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** PacketBuffer writes the Mumble varints that WireReader and readMumbleVarint read. */
class PacketBufferTest {

    @Test
    fun varintsReadBackAtEveryLengthBoundary() {
        // The values sit on both sides of the 7-, 14-, 21-, 28- and 32-bit limits, where the
        // encoded length changes, and also include Long.MAX_VALUE.
        val values = longArrayOf(
            0, 0x7F, 0x80, 0x3FFF, 0x4000, 0x1F_FFFF, 0x20_0000, 0xFFF_FFFF, 0x1000_0000,
            0xFFFF_FFFFL, 0x1_0000_0000L, Long.MAX_VALUE,
        )
        val buffer = PacketBuffer(4)
        values.forEach(buffer::writeLong)

        val reader = WireReader()
        reader.start(buffer.array, 0, buffer.size)
        var pos = 0
        for (value in values) {
            assertEquals(value, reader.readMumbleVarint())
            // The lambda reads bytes from its own cursor and masks each one to 0..255, because
            // Kotlin bytes are signed.
            assertEquals(value, readMumbleVarint { buffer.array[pos++].toInt() and 0xFF })
        }
        assertTrue(reader.ok)
        assertEquals(0, reader.remaining)
    }
}
