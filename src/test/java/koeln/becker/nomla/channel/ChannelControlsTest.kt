/*
 * Drives the control bar of the channel screen and its audio panel against a live murmurd. The app
 * connects through startServerConnect, with RECORD_AUDIO granted and a microphone that gives a
 * 1000 Hz tone in every frame, so capture always has sound. A watcher session joins as a second
 * user and reports what the server relays: mute and deafen flags, talk states and shouts. Each
 * test taps or touches a view and then polls the main looper until the live session, the watcher
 * or the views agree.
 */
package koeln.becker.nomla.channel

import koeln.becker.nomla.awaitOnMainLooper
import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commitNow

import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.app.startServerConnect
import koeln.becker.nomla.audio.DoubleTalkTestSheet
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.MumbleServer
import koeln.becker.nomla.mumble.MurmurdTest
import koeln.becker.nomla.mumble.NomlaSession
import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.audio.TestAudio
import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.mumble.audio.capture.NoiseSuppressionMode
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.model.TalkState
import koeln.becker.nomla.mumble.model.UserState
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.session.SessionSettings
import koeln.becker.nomla.util.NomlaTrustStore

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/**
 * The control bar of the channel screen and its audio panel, on a session the app connected to
 * murmurd on 127.0.0.1, with a second user watching it and Robolectric's microphone hearing a tone.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelControlsTest : MurmurdTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val sessions get() = SessionManager.get(app)
    /**
     * Writes to Settings change the app's session while it runs, as the transmit-mode test shows.
     */
    private val settings get() = Settings.getInstance(app)
    private val others = mutableListOf<Session>()
    private lateinit var screen: ChannelFragment

    @Before
    fun trustTheServer() {
        NomlaTrustStore.pinCertificate(app, MumbleServer.HOST, server.certificate)
        // Without this permission capture can't start, and neither talking nor the microphone
        // check would get any frames.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every frame is a tone, so voice activity and continuous transmission always have sound
        // to send.
        TestAudio.microphone { i -> TestAudio.tone(1000.0, 4000.0, TestAudio.FRAME, i * TestAudio.FRAME) }
    }

    @After
    fun close() {
        sessions.session.value?.close()
        others.forEach(Session::close)
        // Clears the static microphone source, so later tests start with no frames.
        ShadowAudioRecord.clearSource()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T> await(what: String, read: () -> T?): T = awaitOnMainLooper(what, WAIT_MILLIS, read)

    /** Connects the app as [name] and shows the channel screen. */
    private fun connect(name: String): Session {
        val saved = runBlocking { NomlaRepository.get(app).io { addServer(Server(-1, "test", MumbleServer.HOST, server.port, name, null)) } }
        startServerConnect(app, saved)
        // A connected session only counts once its model has our own user.
        val session = await("$name connected") { sessions.connected?.takeIf { it.model.value?.self != null } }
        screen = ChannelFragment()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.commitNow { add(android.R.id.content, screen) }
        return session
    }

    /** A second user watching from the root channel. */
    private fun watcher(name: String): Session {
        val config = runBlocking {
            NomlaRepository.get(app).io {
                SessionSettings.forServer(app, settings, this, Server(-1, "test", MumbleServer.HOST, server.port, name, null))
            }
        }
        val session = NomlaSession(app, config)
        others += session
        session.connect()
        await("$name connected") { session.model.value?.self }
        return session
    }

    /**
     * Polls this session's model until a user with that name is in the state that matches, and
     * returns that state.
     */
    private fun Session.user(name: String, matches: (UserState) -> Boolean): UserState =
        await("$name as expected") { model.value?.users?.values?.firstOrNull { it.name == name && matches(it) } }

    private fun <V : View> view(id: Int): V = screen.requireView().findViewById(id)

    private fun touch(view: View, action: Int) {
        // A touch at (1, 1) is inside the view's bounds; idling runs whatever work the touch
        // posts.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openPanel(): AudioPanelSheet {
        view<View>(R.id.control_audio).performClick()
        // The sheet is only used once its view has been created.
        return await("the audio panel") { screen.childFragmentManager.fragments.filterIsInstance<AudioPanelSheet>().firstOrNull()?.takeIf { it.view != null } }
    }

    @Test
    fun muteAndDeafenAreSeenByTheOtherUserAndDeafenMutesToo() {
        connect("amy")
        val ben = watcher("ben")
        view<View>(R.id.control_mute).performClick()
        // The self-mute flag reaches the other user through the server.
        ben.user("amy") { it.isSelfMuted && !it.isSelfDeafened }
        // The mute button now offers to unmute.
        await("the unmute button") { view<View>(R.id.control_mute).takeIf { it.contentDescription == app.getString(R.string.unmute) } }

        view<View>(R.id.control_mute).performClick()
        ben.user("amy") { !it.isSelfMuted }
        view<View>(R.id.control_deafen).performClick()
        // Deafening also sets self-mute, as ben sees it.
        ben.user("amy") { it.isSelfMuted && it.isSelfDeafened }
        await("the muted talk state") {
            view<TextView>(R.id.control_talk_state).takeIf { it.text == app.getString(R.string.a11y_state_deafened) }
        }
    }

    @Test
    fun holdingPushToTalkTalksInPushToTalkOnly() {
        val cleo = connect("cleo")
        val dan = watcher("dan")
        val button = view<View>(R.id.pushtotalk)
        // Voice activity: the button is hidden, and a press does not talk.
        assertFalse(view<View>(R.id.pushtotalk_view).isShown)
        touch(button, MotionEvent.ACTION_DOWN)
        // While voice activity is on, pressing the button does not make the session talk.
        assertFalse(cleo.audio.isTalking)
        touch(button, MotionEvent.ACTION_UP)

        // The setting changes at runtime, and the session takes it on without reconnecting.
        settings.transmitMode = TransmitMode.PUSH_TO_TALK
        await("push to talk in the session") { cleo.audio.transmitMode.takeIf { it == TransmitMode.PUSH_TO_TALK } }
        assertTrue(view<View>(R.id.pushtotalk_view).isShown)
        touch(button, MotionEvent.ACTION_DOWN)
        // The press starts talking in the same step, with no wait.
        assertTrue(cleo.audio.isTalking)
        val cleoSession = cleo.model.value!!.selfSession!!
        // talkStates is keyed by the session id of the user who talks.
        await("dan hearing cleo") { dan.talkStates.value[cleoSession]?.takeIf { it == TalkState.TALKING } }
        await("cleo's talk state") { button.takeIf { it.contentDescription == app.getString(R.string.a11y_transmitting) } }
        touch(button, MotionEvent.ACTION_UP)
        assertFalse(cleo.audio.isTalking)
    }

    @Test
    fun aShoutShowsItsTargetGoesToTheChannelAndStopsOnCancel() {
        // Set before connecting, so eve talks as soon as she joins.
        settings.transmitMode = TransmitMode.CONTINUOUS
        val eve = connect("eve")
        val finn = watcher("finn")
        val eveSession = eve.model.value!!.selfSession!!
        await("eve talking") { finn.talkStates.value[eveSession]?.takeIf { it == TalkState.TALKING } }

        // The root's menu asks what the shout takes in: here its subchannels too.
        val list = screen.childFragmentManager.fragments.filterIsInstance<ChannelListFragment>().single()
        // findViewById returns the first more button in the list, which is in the root's row.
        await("the root row") { list.view?.findViewById<View>(R.id.channel_row_more) }.performClick()
        val popup = await("the channel menu") { ShadowPopupMenu.getLatestPopupMenu() }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.context_channel_shout))
        val dialog = await("the shout dialog") { ShadowDialog.getLatestDialog() as AlertDialog? }
        // Choice 1 in the dialog is the option that takes in subchannels too.
        dialog.listView.performItemClick(dialog.listView, 1, 1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The whisper target that was built includes the subchannels.
        assertTrue(await("the shout target") { eve.actions.whisperTarget }.createTarget().children)
        val warning = await("the target panel") { view<TextView>(R.id.target_panel_warning).takeIf { it.isShown } }
        // The target panel names the shout's target channel.
        assertEquals(app.getString(R.string.shout_target, "Root"), warning.text.toString())
        await("eve shouting") { finn.talkStates.value[eveSession]?.takeIf { it == TalkState.SHOUTING } }

        // Letting go of "hold to whisper" returns to normal talk, with the target kept.
        val hold = view<View>(R.id.target_panel_hold)
        touch(hold, MotionEvent.ACTION_DOWN)
        touch(hold, MotionEvent.ACTION_UP)
        assertFalse(eve.actions.isWhisperActive)
        // With the whisper let go, the warning stays but is shown disabled.
        assertFalse(warning.isEnabled)
        await("eve talking again") { finn.talkStates.value[eveSession]?.takeIf { it == TalkState.TALKING } }

        view<View>(R.id.target_panel_cancel).performClick()
        await("the panel gone") { view<View>(R.id.target_panel).takeIf { !it.isShown } }
        // Cancelling drops the target altogether.
        assertEquals(null, eve.actions.whisperTarget)
    }

    @Test
    fun rnnoiseAndEchoCancellationChosenInThePanelReachTheLiveSession() {
        val gus = connect("gus")
        val panel = openPanel().requireView()
        // Echo cancellation is on before the panel changes anything.
        assertTrue(gus.audio.isEchoCancellationEnabled)
        panel.findViewById<View>(R.id.audio_panel_noise_rnnoise).performClick()
        panel.findViewById<View>(R.id.audio_panel_echo).performClick()
        // The choice is saved in Settings at once; the session picks it up later, so that part is
        // awaited.
        assertEquals(NoiseSuppressionMode.RNNOISE, settings.noiseSuppression)
        await("RNNoise in the session") { gus.config.audio.noiseSuppression.takeIf { it == NoiseSuppressionMode.RNNOISE } }
        await("no echo cancellation") { gus.audio.takeIf { !it.isEchoCancellationEnabled } }
    }

    @Test
    fun theMicrophoneCheckMovesTheMeterForAToneUntilTheDoubleTalkTestOpens() {
        connect("hal")
        val sheet = openPanel()
        val panel = sheet.requireView()
        val caption = panel.findViewById<TextView>(R.id.audio_panel_meter_caption)
        // The meter is idle until the microphone check is switched on.
        assertEquals(app.getString(R.string.inputLevelMeterIdle), caption.text.toString())
        panel.findViewById<View>(R.id.audio_panel_mic_toggle).performClick()
        await("a reading") { caption.text.toString().takeIf { it != app.getString(R.string.inputLevelMeterIdle) } }
        await("the tone would be sent") {
            // The tone is loud enough that the check says it would be sent.
            panel.findViewById<TextView>(R.id.audio_panel_transmit_state).takeIf { it.text == app.getString(R.string.mic_check_would_transmit) }
        }

        panel.findViewById<View>(R.id.audio_panel_double_talk).performClick()
        await("the double-talk test") { sheet.childFragmentManager.fragments.filterIsInstance<DoubleTalkTestSheet>().firstOrNull() }
        // Opening the double-talk test stops the check, so the caption is back to idle.
        assertEquals(app.getString(R.string.inputLevelMeterIdle), caption.text.toString())
    }

    companion object {
        /**
         * How long each await may poll before the test fails.
         */
        private const val WAIT_MILLIS = 20_000L
    }
}
