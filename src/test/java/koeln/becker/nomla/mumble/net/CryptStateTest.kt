package koeln.becker.nomla.mumble.net

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** OCB2-AES128 as Mumble uses it, between a client and a server state keyed as CryptSetup keys them. */
class CryptStateTest {

    private val key = ByteArray(16) { (it * 17 + 3).toByte() }
    private val clientNonce = ByteArray(16) { (0xF0 + it).toByte() }
    private val serverNonce = ByteArray(16) { (it * 5).toByte() }

    // The server encrypts with what the client decrypts with, and the other way round.
    private val client = CryptState().apply { setKey(key, clientNonce, serverNonce) }
    private val server = CryptState().apply { setKey(key, serverNonce, clientNonce) }

    private fun encrypt(from: CryptState, plain: ByteArray): ByteArray =
        ByteArray(plain.size + 4).also { from.encrypt(plain, plain.size, it) }

    private fun decrypt(to: CryptState, datagram: ByteArray): ByteArray? =
        ByteArray(datagram.size - 4).takeIf { to.decrypt(datagram, datagram.size, it) }

    @Test
    fun packetsOfEveryBlockShapeRoundTrip() {
        // Below, at and past one block, and several blocks with a partial last one.
        for (length in intArrayOf(1, 15, 16, 17, 32, 100)) {
            val plain = ByteArray(length) { (it + length).toByte() }
            assertArrayEquals("length $length", plain, decrypt(server, encrypt(client, plain)))
            assertArrayEquals("length $length", plain, decrypt(client, encrypt(server, plain)))
        }
        assertEquals(6, server.good)
    }

    @Test
    fun tamperedAndReplayedPacketsAreRefused() {
        val first = encrypt(client, ByteArray(40) { 1 })
        val tampered = first.copyOf().also { it[10] = (it[10].toInt() xor 1).toByte() }
        assertTrue(decrypt(server, tampered) == null)
        assertTrue(decrypt(server, first) != null)
        assertTrue(decrypt(server, first) == null)

        // A late packet is taken once, and counted late; its replay is refused.
        val second = encrypt(client, ByteArray(20) { 2 })
        val third = encrypt(client, ByteArray(20) { 3 })
        assertTrue(decrypt(server, third) != null)
        assertTrue(decrypt(server, second) != null)
        assertFalse(decrypt(server, second) != null)
        assertEquals(1, server.late)
    }
}
