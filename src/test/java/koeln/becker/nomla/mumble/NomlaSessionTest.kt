/*
 * Runs NomlaSession instances, built as the app builds them, against one murmurd that is started
 * once for the whole class. Each test drives Robolectric's main looper until a session's state,
 * model or collected events show the expected value. Class setup makes one client certificate per
 * user name and pins the server's certificate in a BKS file that every session config points to.
 * Sessions made through session are registered, and after each test they are closed, the looper is
 * idled and the event scope is cancelled, in that order. One test checks talk state, chat and
 * self-mute crossing between two users; the other stops and restarts the server to compare a
 * session with auto-reconnect against one without.
 */
package koeln.becker.nomla.mumble

import koeln.becker.nomla.awaitOnMainLooper
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import java.time.Duration

import koeln.becker.nomla.mumble.audio.AudioSettings
import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.mumble.model.TalkState
import koeln.becker.nomla.mumble.model.UserState
import koeln.becker.nomla.mumble.net.CertificatePins
import koeln.becker.nomla.mumble.net.NomlaCertificateGenerator
import koeln.becker.nomla.mumble.net.Pkcs12Certificates
import koeln.becker.nomla.mumble.session.ClientCertificate
import koeln.becker.nomla.mumble.session.ConnectionConfig
import koeln.becker.nomla.mumble.session.DisconnectReason
import koeln.becker.nomla.mumble.session.NomlaEvent
import koeln.becker.nomla.mumble.session.SessionConfig
import koeln.becker.nomla.mumble.session.SessionState
import koeln.becker.nomla.mumble.session.inMainThreadSlices

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** NomlaSession as the app creates it, against a murmurd on 127.0.0.1, with a second session beside it. */
@RunWith(RobolectricTestRunner::class)
class NomlaSessionTest {

    /**
     * Every session made by session, so the After method can close each of them whatever the test
     * did.
     */
    private val sessions = mutableListOf<Session>()
    /**
     * Event collectors run on the main looper, so they only advance while the test idles it;
     * SupervisorJob keeps a failing collector from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Handler(Looper.getMainLooper()).asCoroutineDispatcher())

    @After
    fun closeSessions() {
        sessions.forEach { it.close() }
        // Late callbacks of the closed connections must find nothing to run on.
        idle()
        // Cancelled only after the final idle, so collectors still see the events the closing
        // sessions emit and stop before the next test.
        scope.cancel()
    }

    private fun session(name: String, autoReconnect: Boolean = false, transmit: TransmitMode = TransmitMode.PUSH_TO_TALK): Session {
        // The name serves as the user name of the server entry and as the key of its certificate;
        // getValue throws for any name that class setup did not generate.
        val connection = ConnectionConfig(
            server = Server(-1, "test", server.host, server.port, name, null),
            certificate = ClientCertificate(certificates.getValue(name), null),
            trustStorePath = trustStore.path,
            trustStorePassword = "",
            trustStoreFormat = TRUST_STORE_FORMAT,
        )
        // Only the transmit mode differs from the default audio settings, and auto-reconnect stays
        // off unless asked for.
        val config = SessionConfig(connection, AudioSettings(transmitMode = transmit), autoReconnect = autoReconnect)
        return NomlaSession(RuntimeEnvironment.getApplication(), config).also { sessions += it }
    }

    /**
     * Runs every task due on the main looper without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [read] gives a value; the looper's clock stands still meanwhile. */
    private fun <T> await(what: String, read: () -> T?): T = awaitOnMainLooper(what, WAIT_MILLIS, read)

    /**
     * The label names the session's user, so a timeout shows which session never reached the
     * state.
     */
    private fun Session.awaitState(expected: (SessionState) -> Boolean): SessionState =
        await("state of ${targetServer?.username}") { state.value.takeIf(expected) }

    /**
     * A null model or user map counts as not there yet; the first user with that name that also
     * passes matches is returned.
     */
    private fun Session.awaitUser(name: String, matches: (UserState) -> Boolean = { true }): UserState =
        await("$name in the model") { model.value?.users?.values?.firstOrNull { it.name == name && matches(it) } }

    private fun Session.collectEvents(): List<NomlaEvent> {
        val events = mutableListOf<NomlaEvent>()
        // UNDISPATCHED subscribes inside launch itself, before connect is called, so events
        // emitted during connecting are not missed; the returned list keeps growing as the looper
        // runs.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { this@collectEvents.events.inMainThreadSlices().collect { events += it } }
        return events
    }

    @Test
    fun synchronizesTalksChatsAndShowsSelfMuteToASecondSession() {
        val alice = session("alice")
        val bob = session("bob", transmit = TransmitMode.CONTINUOUS)
        val aliceEvents = alice.collectEvents()
        alice.connect()
        // connect switches to Connecting at once; reaching Connected needs the main looper to run.
        assertEquals(SessionState.Connecting, alice.state.value)
        bob.connect()
        alice.awaitState { it == SessionState.Connected }
        bob.awaitState { it == SessionState.Connected }

        // Our own user can show up in the model after the state is already Connected, so this
        // waits for it separately.
        val model = await("our own user") { alice.model.value?.takeIf { it.self != null } }
        assertNotNull(model.channel(ServerState.ROOT_CHANNEL))
        assertEquals("alice", model.self!!.name)
        assertTrue(alice.serverInfo!!.opus)
        // Bob's session id as seen in alice's model, used as the key into her talk states.
        val bobSession = alice.awaitUser("bob").session

        // Bob's open microphone reaches alice as talking.
        await("bob talking") { alice.talkStates.value[bobSession]?.takeIf { it != TalkState.PASSIVE } }

        bob.awaitUser("alice")
        bob.actions.sendChannelTextMessage(ServerState.ROOT_CHANNEL, HELLO, false)
        // The message contains HTML tags and is matched by its whole text, so it has to reach
        // alice's events unchanged.
        val text = await("the text message") {
            aliceEvents.filterIsInstance<NomlaEvent.TextMessage>().firstOrNull { it.message.message == HELLO }
        }
        assertEquals("bob", text.message.actorName)

        // Mutes without deafening; bob has to see both flags through his own model.
        alice.actions.setSelfMuteDeafState(true, false)
        bob.awaitUser("alice") { it.isSelfMuted && !it.isSelfDeafened }
    }

    @Test
    fun reconnectsAfterTheServerReturnsOnlyWithAutoReconnect() {
        // Only carol reconnects by herself; dave shows what happens without it.
        val carol = session("carol", autoReconnect = true)
        val dave = session("dave")
        carol.connect()
        dave.connect()
        carol.awaitState { it == SessionState.Connected }
        dave.awaitState { it == SessionState.Connected }

        server.stop()
        // With auto-reconnect the loss ends in ConnectionLost, which carries the delay before the
        // next attempt; without it dave ends in Disconnected. Both must give a network reason.
        val lost = carol.awaitState { it is SessionState.ConnectionLost } as SessionState.ConnectionLost
        assertTrue(lost.reason.toString(), lost.reason is DisconnectReason.Network)
        val ended = dave.awaitState { it is SessionState.Disconnected } as SessionState.Disconnected
        assertTrue(ended.reason.toString(), ended.reason is DisconnectReason.Network)

        server.restart()
        // Advances the looper clock by exactly the announced delay, so the scheduled attempt fires
        // and carol is Reconnecting before the next await lets her connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lost.reconnectInMillis))
        assertTrue(carol.state.value.toString(), carol.state.value is SessionState.Reconnecting)
        carol.awaitState { it == SessionState.Connected }
        // Carol appearing in her own model again shows that the new connection received the server
        // state.
        carol.awaitUser("carol")

        carol.disconnect()
        // A disconnect asked for by the user reaches Disconnected at once and without a reason,
        // unlike the network case above.
        assertEquals(SessionState.Disconnected(null), carol.state.value)
        // The model may clear after the state changes; takeIf turns false into null, so the wait
        // only ends once the model is null.
        await("the model to clear") { (carol.model.value == null).takeIf { it } }
    }

    companion object {
        /**
         * Time limit for each single await.
         */
        private const val WAIT_MILLIS = 15_000L
        private const val HELLO = "<b>Hello</b> alice"
        private const val TRUST_STORE_FORMAT = "BKS"

        private lateinit var server: MumbleServer
        private lateinit var trustStore: File
        /**
         * The bytes each user's generated certificate was written as, keyed by user name.
         */
        private val certificates = mutableMapOf<String, ByteArray>()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // MumbleServer picks a free port, which the sessions read from server.port.
            server = MumbleServer.start()
            // One certificate per user: the server may take a second login with one for the first.
            for (name in listOf("alice", "bob", "carol", "dave")) {
                val out = ByteArrayOutputStream()
                NomlaCertificateGenerator.generateCertificate(out)
                certificates[name] = out.toByteArray()
            }
            val store = KeyStore.getInstance(TRUST_STORE_FORMAT, Pkcs12Certificates.PROVIDER)
            store.load(null, null)
            // Pins the certificate the server generated under the alias CertificatePins gives for
            // the host every session connects to.
            store.setCertificateEntry(CertificatePins.aliasFor(MumbleServer.HOST), server.certificate)
            trustStore = File.createTempFile("trust", ".bks")
            // Written with an empty password, which is also the trust store password in each
            // session config.
            trustStore.outputStream().use { store.store(it, CharArray(0)) }
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.close()
            // The trust store file goes only after the server is closed, once every session has
            // ended.
            trustStore.delete()
        }
    }
}
