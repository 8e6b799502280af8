/*
 * Checks the server-list pinging against a murmurd that the companion starts once per class and
 * stops afterwards, rather than through MurmurdTest. ServerPinger is tested on one host and
 * ServerPings on a batch published as a map flow. The Tor preference is checked for turning pings
 * off. Every test runs inside runBlocking, and its waits are bounded by withTimeout.
 */
package koeln.becker.nomla.servers

import androidx.core.content.edit
import androidx.preference.PreferenceManager
import java.io.DataOutputStream
import java.net.ServerSocket
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import koeln.becker.nomla.Settings
import koeln.becker.nomla.mumble.MumbleServer
import koeln.becker.nomla.mumble.protocol.ServerCommands

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ServerPinger and ServerPings against a murmurd on 127.0.0.1 (users=10, bandwidth=72000). */
@RunWith(RobolectricTestRunner::class)
class ServerPingerTest {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun cancelScope() = scope.cancel()

    @Test
    fun aServerAnswersWithItsUsersAndALatency() = runBlocking {
        // use closes the socket when the block ends, which logs the user out again.
        logIn("pinged").use {
            val ping = withTimeout(WAIT_MS) {
                // Pings are repeated every POLL_MS until one reports exactly one user; a null ping
                // also fails the check and retries. withTimeout fails the test after WAIT_MS.
                var ping = ServerPinger().ping(server.host, server.port)
                // The user counts once the server has taken its Authenticate.
                while (ping?.users != 1) {
                    delay(POLL_MS)
                    ping = ServerPinger().ping(server.host, server.port)
                }
                ping
            }
            assertEquals(10, ping.maxUsers)
            assertEquals(72000, ping.bandwidth)
            // For example, "1.5.634" matches, while "1.5" or "1.5.x" do not.
            assertTrue(ping.version, ping.version.matches(Regex("1\\.\\d+\\.\\d+")))
            // The latency may be zero but must not exceed WAIT_MS (10 000 ms).
            assertTrue(ping.latencyMs in 0..WAIT_MS)
        }
    }

    @Test
    fun eachListedServerIsPingedAndAClosedPortIsUnreachable() = runBlocking {
        val listed = ServerAddress(server.host, server.port)
        // ServerSocket(0) binds a free port, and use closes it at once, leaving a port with
        // nothing listening on it.
        val closed = ServerAddress(MumbleServer.HOST, ServerSocket(0).use { it.localPort })
        // The allow check { true } always permits pinging here.
        val pings = ServerPings(scope, { true }, ServerPinger())
        pings.ping(listOf(listed, closed))
        // The map is awaited until both addresses are keys. A key that is still missing means the
        // address has not been answered yet, while a key holding null means the address was
        // unreachable.
        val answers = withTimeout(WAIT_MS) { pings.pings.first { it.size == 2 } }
        assertEquals(10, answers.getValue(listed)?.maxUsers)
        assertTrue(closed in answers)
        assertNull(answers[closed])
    }

    @Test
    fun nothingIsPingedWhileTorIsOn() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // pingsAllowed returns a function that is evaluated on every call, so setting USE_TOR
        // after taking it still changes its answer.
        val allowed = app.pingsAllowed()
        assertTrue(allowed())
        PreferenceManager.getDefaultSharedPreferences(app).edit { putBoolean(Settings.USE_TOR.key, true) }
        assertFalse(allowed())
        val pings = ServerPings(scope, allowed, ServerPinger())
        pings.ping(listOf(ServerAddress(server.host, server.port)))
        // The test waits POLL_MS and then expects no entry at all, not even null ones.
        delay(POLL_MS)
        assertEquals(emptyMap<ServerAddress, ServerPing?>(), pings.pings.value)
    }

    /** A user logged in over a bare TLS socket, as any client starts; closing the socket logs it out. */
    private fun logIn(name: String): SSLSocket {
        val context = SSLContext.getInstance("TLS")
        // This socket is not covered by the app's certificate pin, so AcceptAll is used to let the
        // handshake through.
        context.init(null, arrayOf<TrustManager>(AcceptAll), null)
        val socket = context.socketFactory.createSocket(server.host, server.port) as SSLSocket
        val out = DataOutputStream(socket.outputStream)
        // Each message is framed as a 2-byte type id, a 4-byte payload length, then the payload,
        // all in DataOutputStream's big-endian order; handshake writes its messages through this
        // lambda.
        ServerCommands { message, type ->
            val bytes = message.toByteArray()
            out.writeShort(type.id)
            out.writeInt(bytes.size)
            out.write(bytes)
        }.handshake("Nomla test", "test", name, null, emptyList())
        // The flush makes sure the handshake frames have been written before the socket is handed
        // back.
        out.flush()
        return socket
    }

    /**
     * AcceptAll never throws for any chain and names no accepted issuers.
     */
    private object AcceptAll : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    companion object {
        private const val WAIT_MS = 10_000L
        private const val POLL_MS = 200L
        private lateinit var server: MumbleServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = MumbleServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.close()
    }
}
