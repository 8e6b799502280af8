/*
 * Runs NomlaService and what it drives (the notification actions, the talk broadcast, the
 * quick-settings tile, media keys and the reconnect prompt) against murmurd. connect saves a
 * server, connects with startServerConnect, waits for the session, then builds NomlaService from
 * the exact Intent the app started. other opens a separate NomlaSession as a second user, whose
 * model shows what the app's user did as the server reports it. Preferences are written to the
 * default SharedPreferences while the service is live. @After closes the app's session and every
 * extra one, idles the looper and cancels the scope.
 */
package koeln.becker.nomla.service

import koeln.becker.nomla.awaitOnMainLooper
import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.service.quicksettings.Tile
import android.view.KeyEvent
import androidx.core.app.RemoteInput
import androidx.core.content.edit
import androidx.preference.PreferenceManager

import koeln.becker.nomla.MediaButtonAction
import koeln.becker.nomla.Settings
import koeln.becker.nomla.app.startServerConnect
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.MumbleServer
import koeln.becker.nomla.mumble.MurmurdTest
import koeln.becker.nomla.mumble.NomlaSession
import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.mumble.model.UserState
import koeln.becker.nomla.mumble.session.NomlaEvent
import koeln.becker.nomla.mumble.session.SessionState
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.session.SessionSettings
import koeln.becker.nomla.util.NomlaTrustStore

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The service as the app runs it: the Application from the manifest, a saved server connected
 * through startServerConnect, and a second session on the same murmurd on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class NomlaServiceTest : MurmurdTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val sessions get() = SessionManager.get(app)
    private val others = mutableListOf<Session>()
    private val scope = MainScope()

    @Before
    fun trustTheServer() {
        NomlaTrustStore.pinCertificate(app, MumbleServer.HOST, server.certificate)
        // Notifications are permitted so the foreground, message and prompt notifications below
        // can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun close() {
        sessions.session.value?.close()
        others.forEach(Session::close)
        idle()
        scope.cancel()
    }

    /**
     * Runs every task queued on the main looper, including broadcast delivery and posted
     * callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T> await(what: String, read: () -> T?): T = awaitOnMainLooper(what, WAIT_MILLIS, read)

    private fun preferences(edit: android.content.SharedPreferences.Editor.() -> Unit) =
        PreferenceManager.getDefaultSharedPreferences(app).edit(action = edit)

    /** Saves a favourite for [name], connects to it as the server list does and starts the service it asks for. */
    private fun connect(name: String): NomlaService {
        val server = runBlocking { NomlaRepository.get(app).io { addServer(Server(-1, "test", MumbleServer.HOST, MurmurdTest.server.port, name, null)) } }
        startServerConnect(app, server)
        await("$name connected") { sessions.connected }
        // nextStartedService takes the Intent the app started. Asserting its component proves that
        // connecting asked for NomlaService. startCommand(0, 1) then runs onCreate and
        // onStartCommand with flags 0 and startId 1.
        val started = shadowOf(app).nextStartedService
        assertEquals(NomlaService::class.java.name, started.component?.className)
        return Robolectric.buildService(NomlaService::class.java, started).create().startCommand(0, 1).get()
    }

    /** A second user on the server, beside the app's session. */
    private fun other(name: String): Session {
        // The config is built the way the app builds one, but the session connects directly rather
        // than through SessionManager, so it does not replace the app's session.
        val config = runBlocking {
            NomlaRepository.get(app).io {
                SessionSettings.forServer(app, Settings.getInstance(app), this, Server(-1, "test", MumbleServer.HOST, server.port, name, null))
            }
        }
        val session = NomlaSession(app, config)
        others += session
        session.connect()
        // A non-null self marks this second user as fully connected.
        await("$name connected") { session.model.value?.self }
        return session
    }

    /**
     * Waits until this session's model holds a user with that name for whom matches holds; by
     * default any user with the name passes.
     */
    private fun Session.user(name: String, matches: (UserState) -> Boolean = { true }): UserState =
        await("$name in the model") { model.value?.users?.values?.firstOrNull { it.name == name && matches(it) } }

    @Test
    fun aConnectionShowsTheForegroundNotificationWhoseMuteActionMutes() {
        val service = connect("alice")
        // The notification is awaited until it carries actions, since the test fires actions[0] as
        // the mute action.
        val notification = await("the foreground notification") { shadowOf(service).lastForegroundNotification?.takeIf { it.actions != null } }
        val bob = other("bob")

        notification.actions[0].actionIntent.send()
        // The mute is confirmed from bob's side, so it must have reached the server.
        bob.user("alice") { it.isSelfMuted }
        // The mute is kept for the next session.
        await("the saved mute") { Settings.getInstance(app).isMuted.takeIf { it } }
    }

    @Test
    fun aMessageIsNotifiedAndTheReplyGoesToTheChannel() {
        val service = connect("carol")
        val dave = other("dave")
        val heard = mutableListOf<NomlaEvent>()
        // UNDISPATCHED starts the collection at once, so no event dave receives after this line is
        // missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { dave.events.collect { heard += it } }
        // Dave waits until carol is visible before sending, so she is in the channel to receive
        // the message.
        dave.user("carol")

        dave.actions.sendChannelTextMessage(ServerState.ROOT_CHANNEL, "Hi carol", false)
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        await("the message notification") { notifications.activeNotifications.firstOrNull { it.notification.channelId == NomlaMessageNotification.CHANNEL_ID } }

        // The reply Intent carries a RemoteInput result under the key "reply", as a notification's
        // reply field fills it, and is handed straight to onStartCommand with startId 2.
        val reply = Intent(app, NomlaService::class.java).setAction("koeln.becker.nomla.action.CHAT_REPLY")
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("reply").build()), reply, Bundle().apply { putCharSequence("reply", "Hi dave") })
        service.onStartCommand(reply, 0, 2)
        val answer = await("the reply") { heard.filterIsInstance<NomlaEvent.TextMessage>().firstOrNull() }
        assertEquals("carol", answer.message.actorName)
        // Sent as the chat sends it: Markdown is on by default.
        assertEquals("<p>Hi dave</p>", answer.message.message)
    }

    @Test
    fun theTalkBroadcastTalksOnlyWhenAllowed() {
        // Push to talk is chosen before connecting. The TALK broadcast must then be ignored until
        // allowExternalPtt is true; idle lets each broadcast be delivered.
        preferences { putString(Settings.INPUT_METHOD.key, TransmitMode.PUSH_TO_TALK.preferenceValue) }
        connect("erin")
        val audio = sessions.connected!!.audio
        app.sendBroadcast(Intent("koeln.becker.nomla.action.TALK"))
        idle()
        assertFalse(audio.isTalking)

        preferences { putBoolean("allowExternalPtt", true) }
        app.sendBroadcast(Intent("koeln.becker.nomla.action.TALK"))
        idle()
        assertTrue(audio.isTalking)
    }

    @Test
    fun theTileShowsTheSelfMuteAndAClickTogglesIt() {
        // The tile starts listening before any connection, so without a session it is unavailable.
        // After connecting it shows inactive for unmuted, and a click turns it active for muted.
        val tile = Robolectric.buildService(MuteTileService::class.java).create().get()
        tile.onStartListening()
        idle()
        assertEquals(Tile.STATE_UNAVAILABLE, tile.qsTile.state)

        connect("frank")
        await("the unmuted tile") { tile.qsTile.state.takeIf { it == Tile.STATE_INACTIVE } }
        tile.onClick()
        await("the muted tile") { tile.qsTile.state.takeIf { it == Tile.STATE_ACTIVE } }
        tile.onStopListening()
    }

    @Test
    fun aMediaKeyActsAsTheMediaButtonSettingSays() {
        connect("grace")
        // self is read again on every call because the model value is replaced as the state
        // changes.
        val self = { sessions.connected!!.model.value!!.self!! }
        // As NomlaMediaSession hands the headset's keys on.
        val keys = MediaKeyHandler(Settings.getInstance(app), SessionMediaKeyTarget(sessions))
        val press = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)
        // With the default media button setting the key is not consumed; once the setting is MUTE
        // it is consumed and mutes the user.
        assertFalse(keys.onKeyEvent(press))

        preferences { putString("mediaButtonAction", MediaButtonAction.MUTE.preferenceValue) }
        assertTrue(keys.onKeyEvent(press))
        await("self muted") { self().takeIf { it.isSelfMuted } }
    }

    @Test
    fun aChangedTransmitModeReachesTheLiveSession() {
        connect("heidi")
        val session = sessions.connected!!
        // Voice activity is the default mode; the preference is then changed while the session is
        // live and must reach it without a reconnect.
        assertEquals(TransmitMode.VOICE_ACTIVITY, session.audio.transmitMode)
        preferences { putString(Settings.INPUT_METHOD.key, TransmitMode.PUSH_TO_TALK.preferenceValue) }
        await("push to talk") { session.audio.transmitMode.takeIf { it == TransmitMode.PUSH_TO_TALK } }
    }

    @Test
    fun aLostServerPromptsAndDismissingThePromptStopsTheService() {
        // Auto-reconnect is turned off before connecting; the test then expects a reconnect prompt
        // once the server stops.
        preferences { putBoolean(Settings.AUTO_RECONNECT.key, false) }
        val service = connect("ivan")
        try {
            // The finally block restarts murmurd so later tests find it running even if an
            // assertion here fails.
            server.stop()
            await("the disconnect") { sessions.currentState.takeIf { it is SessionState.Disconnected } }
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            val prompt = await("the reconnect prompt") { notifications.getNotification(RECONNECT_PROMPT_ID) }
            assertFalse(shadowOf(service).isStoppedBySelf)

            // Firing the prompt's deleteIntent, as dismissing it would, starts the service with
            // ACTION_PROMPT_DISMISSED. That Intent is fed to the built service by hand with
            // startId 3, after which the prompt must be gone and the service stopped by itself.
            prompt.deleteIntent.send()
            idle()
            val dismissed = shadowOf(app).nextStartedService
            assertEquals(NomlaService.ACTION_PROMPT_DISMISSED, dismissed.action)
            service.onStartCommand(dismissed, 0, 3)
            idle()
            assertNull(notifications.getNotification(RECONNECT_PROMPT_ID))
            assertTrue(shadowOf(service).isStoppedBySelf)
        } finally {
            server.restart()
        }
    }

    companion object {
        private const val WAIT_MILLIS = 15_000L
        /**
         * The notification id the reconnect prompt is looked up under; it has to equal the id the
         * service posts the prompt with.
         */
        private const val RECONNECT_PROMPT_ID = 3
    }
}
