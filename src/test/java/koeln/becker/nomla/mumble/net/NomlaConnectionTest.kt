/*
 * Runs NomlaConnection against one MumbleServer that is started once for the whole class, checking
 * the handshake, synchronization, UDP and TCP-tunnel voice, certificate pinning and disconnect.
 * The listener pushes each callback into a blocking queue as a (name, argument) pair. Tests pop
 * those pairs in order with next(), so a missing or out-of-order callback shows up as a wrong
 * name, or as null after WAIT_SECONDS. The listener answers onConnectionEstablished by sending the
 * handshake. For that reason connection() must set username and listener.connection before
 * connect() is called. Every connected test ends in disconnectOnce, which also checks that no
 * stray callbacks follow.
 */
package koeln.becker.nomla.mumble.net

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import koeln.becker.nomla.mumble.MumbleServer
import koeln.becker.nomla.mumble.exception.NomlaException
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.protobuf.Mumble
import koeln.becker.nomla.mumble.protocol.ServerCommands
import koeln.becker.nomla.mumble.util.MumbleVersion

import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** NomlaConnection against a real murmurd, used as NomlaSession uses it. */
class NomlaConnectionTest {

    /** The listener's callbacks, in order, as (name, argument). */
    private val events = LinkedBlockingQueue<Pair<String, Any?>>()

    /**
     * connection is lateinit because the NomlaConnection is built with this listener. connection()
     * assigns it right after construction, which must happen before connect() triggers
     * onConnectionEstablished.
     */
    private val listener = object : NomlaConnection.Listener {
        lateinit var connection: NomlaConnection

        override fun onConnectionEstablished() {
            events += "established" to null
            // Sends Version and Authenticate through the connection's TCP path. username is read
            // at callback time, so it is whatever name the last connection() call set.
            ServerCommands(connection::sendTCPMessage).handshake("Nomla test", "test", username, null, emptyList())
        }

        override fun onConnectionSynchronized() {
            events += "synchronized" to null
        }

        override fun onConnectionHandshakeFailed(chain: Array<X509Certificate>) {
            events += "untrusted" to chain
        }

        override fun onConnectionCertificateChanged(chain: Array<X509Certificate>) {
            events += "changed" to chain
        }

        override fun onConnectionDisconnected(e: NomlaException?) {
            events += "disconnected" to e
        }

        // Warnings are dropped rather than queued, so they can never sit between the callbacks
        // that next() expects.
        override fun onConnectionWarning(warning: ConnectionWarning) = Unit
    }

    private var username = "nomla"

    /**
     * pinned defaults to the server's own certificate, which makes the trust store accept the
     * server. Passing any other certificate makes the server's chain a mismatch.
     */
    private fun connection(name: String, forceTcp: Boolean = false, pinned: X509Certificate = server.certificate): NomlaConnection {
        username = name
        val params = ConnectionParams(
            Server(-1, "test", server.host, server.port, name, null),
            forceTcp = forceTcp,
            certificate = clientCertificate,
            trustStore = trustStorePinning(pinned),
        )
        // The trailing lambda runs each Runnable it is given at once, on the thread that hands it
        // over.
        return NomlaConnection(params, listener) { it.run() }.also { listener.connection = it }
    }

    /** The next callback, which must be [name]; returns its argument. */
    private fun next(name: String): Any? {
        // poll returns null on timeout, so a callback that never arrives fails the name check
        // against null.
        val event = events.poll(WAIT_SECONDS, TimeUnit.SECONDS)
        assertEquals("callback", name, event?.first)
        return event?.second
    }

    /**
     * Calls read every POLL_MILLIS until it gives a non-null value or WAIT_SECONDS pass. Callers
     * map an unwanted Boolean to null with takeIf, so this can also wait for a flag to become true
     * or false.
     */
    private fun <T> awaitValue(read: () -> T?): T {
        val deadline = System.currentTimeMillis() + WAIT_SECONDS * 1000
        while (System.currentTimeMillis() < deadline) {
            read()?.let { return it }
            Thread.sleep(POLL_MILLIS)
        }
        throw AssertionError("Timed out")
    }

    /** disconnect() ends the connection with null, once, however often it is called. */
    private fun disconnectOnce(connection: NomlaConnection) {
        // Two calls before the callback and a third after it must still produce exactly one
        // "disconnected" with a null argument. The QUIET_MILLIS poll then checks that no second
        // callback arrives.
        connection.disconnect()
        connection.disconnect()
        assertNull(next("disconnected"))
        connection.disconnect()
        assertNull(events.poll(QUIET_MILLIS, TimeUnit.MILLISECONDS))
        assertTrue(!connection.isConnected)
    }

    @Test
    fun connectsWithTheClientCertificateAndSynchronizes() {
        val connection = connection("alice")
        val states = LinkedBlockingQueue<Any>()
        // The handler is added before connect(), so it sees the channel and user states the server
        // sends while synchronizing.
        connection.addTcpHandler(object : TcpMessageHandler {
            override fun onChannelState(msg: Mumble.ChannelState) {
                states += msg
            }

            override fun onUserState(msg: Mumble.UserState) {
                states += msg
            }
        })
        connection.connect()
        next("established")
        next("synchronized")
        assertTrue(connection.isSynchronized)

        val info = required(connection.serverInfo)
        assertEquals(MumbleVersion.v2(1, 3, 4), info.versionV2)
        // The server reports version 1.3.4, and for it the connection must choose the legacy UDP
        // packet format.
        assertEquals(UdpProtocol.LEGACY, connection.udpProtocol)
        assertTrue(info.toString(), info.opus)
        // latency is awaited rather than read directly, because it only becomes non-null some time
        // after synchronization.
        assertNotNull(awaitValue { connection.latency })
        assertTrue(states.any { it is Mumble.ChannelState && it.channelId == 0 })
        assertTrue(states.any { it is Mumble.UserState && it.name == "alice" })
        disconnectOnce(connection)
    }

    @Test
    fun udpPingsAreAnsweredAndLoopbackVoiceComesBackOverUdp() {
        val connection = connection("bob")
        connection.connect()
        next("established")
        next("synchronized")
        // Waits until the connection reports that it is using UDP, so the loopback below travels
        // as a datagram.
        awaitValue { connection.transportStats()?.usingUdp?.takeIf { it } }

        assertLoopback(connection)
        // The echo came over UDP: the crypt state decrypted it.
        assertTrue(connection.transportStats()!!.good >= 2)
        disconnectOnce(connection)
    }

    @Test
    fun voiceGoesThroughTheTunnelOnceTheUdpSocketDies() {
        val connection = connection("erin")
        connection.connect()
        next("established")
        next("synchronized")
        awaitValue { connection.transportStats()?.usingUdp?.takeIf { it } }

        // Reflection reaches the private UDP transport so its socket can be closed without the
        // connection being told. This mimics a socket dying on its own.
        val udp = NomlaConnection::class.java.getDeclaredField("udp").apply { isAccessible = true }
        (udp.get(connection) as UdpTransport).disconnect()
        // The echo must still come back after the UDP socket is gone.
        assertLoopback(connection)
        // The next ping finds the socket gone: UDP no longer counts as working.
        awaitValue { connection.transportStats()?.usingUdp?.takeIf { !it } }
        disconnectOnce(connection)
    }

    @Test
    fun forcedTcpCarriesVoiceThroughTheTunnel() {
        // With forceTcp set, voice only ever travels in the TCP tunnel. That is why the crypt
        // state's good count must stay at 0.
        val connection = connection("carol", forceTcp = true)
        connection.connect()
        next("established")
        next("synchronized")

        assertLoopback(connection)
        val stats = connection.transportStats()!!
        assertTrue(!stats.usingUdp)
        assertEquals(0, stats.good)
        disconnectOnce(connection)
    }

    @Test
    fun aChangedPinnedCertificateEndsTheConnection() {
        // The pin is the client's own generated certificate, which can never match the server's.
        // The connection must therefore report "changed" with the server's chain, then disconnect
        // with null, and never report "established".
        val connection = connection("dave", pinned = clientX509)
        connection.connect()
        @Suppress("UNCHECKED_CAST")
        val chain = next("changed") as Array<X509Certificate>
        assertEquals(server.certificate, chain[0])
        assertNull(next("disconnected"))
        assertNull(events.poll(QUIET_MILLIS, TimeUnit.MILLISECONDS))
    }

    /** Sends an Opus packet to the server loopback target (31); it must come back to a voice handler. */
    private fun assertLoopback(connection: NomlaConnection) {
        val self = LinkedBlockingQueue<VoicePacket>()
        connection.addVoiceHandler(object : VoicePacketHandler {
            override fun onVoicePacket(packet: VoicePacket) {
                self += packet
            }
        })
        // A fixed byte pattern that the server echoes back unchanged, so the byte-for-byte
        // comparison checks the whole send and receive path.
        val opus = ByteArray(OPUS_BYTES) { (it * 7 + 1).toByte() }
        val packet = PacketBuffer()
        // The packet is built in the legacy format, which the first test shows this server is
        // given.
        UdpAudioEncoder.writeHeader(UdpProtocol.LEGACY, packet, LOOPBACK, FRAME, opus.size, true)
        packet.append(opus, 0, opus.size)
        UdpAudioEncoder.writeTrailer(UdpProtocol.LEGACY, packet, true)
        connection.sendUDPMessage(packet.array, packet.size, false)

        val echo = required(self.poll(WAIT_SECONDS, TimeUnit.SECONDS))
        assertEquals(NomlaUdpMessageType.UDPVoiceOpus, echo.codec)
        assertEquals(FRAME, echo.frameNumber)
        assertTrue(echo.isTerminator)
        assertArrayEquals(opus, echo.data)
    }

    /**
     * assertNotNull fails with a test failure on null, so the !! after it cannot throw.
     */
    private fun <T> required(value: T?): T {
        assertNotNull(value)
        return value!!
    }

    companion object {
        private const val WAIT_SECONDS = 10L
        private const val POLL_MILLIS = 50L
        private const val QUIET_MILLIS = 300L
        private const val LOOPBACK = 31
        private const val FRAME = 7L
        private const val OPUS_BYTES = 60

        private lateinit var server: MumbleServer
        private lateinit var clientCertificate: ByteArray
        private lateinit var clientX509: X509Certificate
        private val trustStores = mutableListOf<File>()

        /**
         * The server and the client certificate are created once and shared by all tests. The
         * PEM-less bytes go into ConnectionParams, and the X509 is kept for the pinning test.
         */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = MumbleServer.start()
            val out = ByteArrayOutputStream()
            clientX509 = NomlaCertificateGenerator.generateCertificate(out)
            clientCertificate = out.toByteArray()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.close()
            // Deletes the temporary trust-store files that trustStorePinning created during the
            // run.
            trustStores.forEach { it.delete() }
        }

        /** A BKS trust store, as the app keeps it, pinning [certificate] for the server's host. */
        private fun trustStorePinning(certificate: X509Certificate): TrustStore {
            val store = KeyStore.getInstance("BKS", Pkcs12Certificates.PROVIDER)
            // Loading with null creates an empty store.
            store.load(null, null)
            // The entry is stored under the alias CertificatePins derives from the host, which is
            // where the connection looks up its pin.
            store.setCertificateEntry(CertificatePins.aliasFor(MumbleServer.HOST), certificate)
            val file = File.createTempFile("trust", ".bks").also { trustStores += it }
            // An empty password is used, matching the "" that is handed to TrustStore.
            file.outputStream().use { store.store(it, CharArray(0)) }
            return TrustStore(file.path, "", "BKS")
        }
    }
}
