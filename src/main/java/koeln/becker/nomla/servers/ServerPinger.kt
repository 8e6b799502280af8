package koeln.becker.nomla.servers

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** How long a server has to answer before it counts as unreachable. */
private const val TIMEOUT_MS = 3_000
/** The request: an int32 0 and an int64 ident, which the server echoes. */
private const val REQUEST_SIZE = 12
/** The answer: int32 version, the int64 ident, int32 users, max users and bandwidth. */
private const val ANSWER_SIZE = 24
private const val NANOS_PER_MILLI = 1_000_000L
private const val BYTE_BITS = 8
private const val BYTE_MASK = 0xFF

/** What a server answered to a ping, and how long the round trip took. */
data class ServerPing(
    /** "major.minor.patch". */
    val version: String,
    val users: Int,
    val maxUsers: Int,
    /** The bits per second a user may send. */
    val bandwidth: Int,
    val latencyMs: Long,
)

/**
 * Pings Mumble servers over UDP outside any session, as server lists do: the server answers the
 * 12-byte request with its version, users, max users and bandwidth, echoing the request's ident.
 * (The session's own ping, [koeln.becker.nomla.mumble.net.UdpPing], is answered only within a
 * connection.)
 */
class ServerPinger {

    /** What the server at [host]:[port] answers; null when it is unreachable or gives no answer in time. */
    suspend fun ping(host: String, port: Int): ServerPing? = withContext(Dispatchers.IO) {
        try {
            DatagramSocket().use { socket ->
                socket.soTimeout = TIMEOUT_MS
                socket.connect(InetAddress.getByName(host), port)
                val ident = System.nanoTime()
                val request = ByteBuffer.allocate(REQUEST_SIZE).putInt(0).putLong(ident).array()
                socket.send(DatagramPacket(request, request.size))
                val answer = DatagramPacket(ByteArray(ANSWER_SIZE), ANSWER_SIZE)
                socket.receive(answer)
                val latencyMs = (System.nanoTime() - ident) / NANOS_PER_MILLI
                val reply = ByteBuffer.wrap(answer.data)
                val version = reply.int
                if (answer.length < ANSWER_SIZE || reply.long != ident) return@use null
                ServerPing(versionName(version), reply.int, reply.int, reply.int, latencyMs)
            }
        } catch (e: IOException) {
            null
        }
    }

    /** The version int holds a zero byte, then major, minor and patch. */
    private fun versionName(version: Int): String =
        listOf(2, 1, 0).joinToString(".") { (version shr it * BYTE_BITS and BYTE_MASK).toString() }
}
