/*
 * Builds SessionManager directly from three parts: a factory that makes a NomlaSession from each
 * config, a lambda that counts service starts, and a SessionChat running on a main-looper scope.
 * The test supplies its own Settings and repository. connect stores a favourite, turns it into a
 * config with SessionSettings.forServer and hands that to sessions.connect. The tests check that a
 * second connect replaces the session, that server events become chat lines, and that PushToTalk
 * follows the current session's mode.
 */
package koeln.becker.nomla.session

import koeln.becker.nomla.awaitOnMainLooper
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import androidx.preference.PreferenceManager

import koeln.becker.nomla.Settings
import koeln.becker.nomla.chat.NoticeFormatter
import koeln.becker.nomla.chat.SessionChat
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.db.NomlaSQLiteDatabase
import koeln.becker.nomla.mumble.MumbleServer
import koeln.becker.nomla.mumble.MurmurdTest
import koeln.becker.nomla.mumble.NomlaSession
import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.mumble.session.SessionState
import koeln.becker.nomla.util.NomlaTrustStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** SessionManager as AppContainer builds it, with configs from SessionSettings, against a murmurd on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SessionManagerTest : MurmurdTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Handler(Looper.getMainLooper()).asCoroutineDispatcher())
    private val settings = Settings(app)
    private val repository = NomlaRepository(NomlaSQLiteDatabase(app))
    /**
     * Counts calls of the service-start lambda; one connect yields 1.
     */
    private var serviceStarts = 0
    private val others = mutableListOf<Session>()
    private val sessions = SessionManager({ NomlaSession(app, it) }, { serviceStarts++ }, SessionChat(NoticeFormatter(app), scope))

    @Before
    fun trustTheServer() {
        NomlaTrustStore.pinCertificate(app, MumbleServer.HOST, server.certificate)
    }

    @After
    fun close() {
        sessions.session.value?.close()
        others.forEach(Session::close)
        idle()
        scope.cancel()
    }

    /** Stores a favourite for [name] and connects to it as the app does. */
    private fun connect(name: String) {
        val config = runBlocking {
            repository.io {
                // The stored server, with its new id, and the config are both built inside one
                // repository.io block, with this as the database access forServer needs.
                val saved = addServer(Server(-1, "test", server.host, server.port, name, null))
                SessionSettings.forServer(app, settings, this, saved)
            }
        }
        sessions.connect(config)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T> await(what: String, read: () -> T?): T = awaitOnMainLooper(what, WAIT_MILLIS, read)

    private fun awaitConnected(): Session = await("a connected session") { sessions.connected }

    @Test
    fun aSavedServerConnectsAndASecondConnectReplacesTheSession() {
        connect("alice")
        val first = awaitConnected()
        assertEquals(1, serviceStarts)
        // "test" is the label given to the saved Server, not its host or user name.
        assertEquals("test", first.getServerName())

        // A second connect must disconnect the first session and leave the manager active with a
        // new session whose self carries the new name.
        connect("alice2")
        val second = awaitConnected()
        assertNotSame(first, second)
        assertTrue(first.state.value is SessionState.Disconnected)
        assertEquals("alice2", second.model.value?.self?.name)
        assertTrue(sessions.isActive)
    }

    @Test
    fun aJoiningUserAndItsMessageBecomeChatLinesWithItsName() {
        connect("carol")
        awaitConnected()
        val dave = runBlocking {
            repository.io { SessionSettings.forServer(app, settings, this, Server(-1, "test", server.host, server.port, "dave", null)) }
        }.let { NomlaSession(app, it) }.also { others += it }
        dave.connect()
        // The join notice is formatted by NoticeFormatter; dave then waits until he sees carol so
        // his message reaches her.
        await("dave joining") { sessions.chat.lines.value.firstOrNull { it.text == "dave joined the channel" } }
        await("dave connected") { dave.model.value?.users?.values?.firstOrNull { it.name == "carol" } }

        dave.actions.sendChannelTextMessage(ServerState.ROOT_CHANNEL, HELLO, false)
        // HELLO contains HTML tags, and the line is matched on that exact text, so the chat line
        // keeps the markup as sent and attributes it to dave.
        val line = await("dave's message") { sessions.chat.lines.value.firstOrNull { it.text == HELLO } }
        assertEquals("dave", line.sender)
    }

    @Test
    fun thePushToTalkKeyTalksOnlyInPushToTalkMode() {
        // PushToTalk is built before any connect and reaches the session through SessionManager,
        // so it acts on whichever session is current.
        val keys = PushToTalk(settings, sessions)
        connect("erin")
        val voiceActivity = awaitConnected()
        keys.onKeyDown()
        assertFalse(voiceActivity.audio.isTalking)

        // The mode is changed and then the same name connects again. The new session is told apart
        // by identity, since sessions.connected can still return the voice-activity session for a
        // while.
        PreferenceManager.getDefaultSharedPreferences(app).edit {
            putString(Settings.INPUT_METHOD.key, TransmitMode.PUSH_TO_TALK.preferenceValue)
        }
        connect("erin")
        val pushToTalk = await("a new session") { sessions.connected?.takeIf { it !== voiceActivity } }
        keys.onKeyDown()
        assertTrue(pushToTalk.audio.isTalking)
        keys.onKeyUp()
        assertFalse(pushToTalk.audio.isTalking)
    }

    companion object {
        private const val WAIT_MILLIS = 15_000L
        private const val HELLO = "<b>Hello</b> carol"
    }
}
