/*
 * Tests the settings as a user reaches them: SettingsActivity is built under Robolectric, header
 * rows are clicked, and the fragment in R.id.settings_container, the action bar title and the
 * stored preferences are checked. open clicks the header whose title matches, idles the main
 * looper so the fragment transaction runs, and returns the new fragment. row finds a preference's
 * bound view through the RecyclerView adapter, which relies on the tall h2000dp configuration
 * laying out every row. One test connects a live session to the server property inherited from
 * MurmurdTest; after each test any session is closed, ShadowAudioRecord's source cleared and the
 * looper drained.
 */
package koeln.becker.nomla.preference

import koeln.becker.nomla.awaitOnMainLooper
import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceManager
import com.google.android.material.slider.Slider
import java.io.File

import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.app.startServerConnect
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.MumbleServer
import koeln.becker.nomla.mumble.MurmurdTest
import koeln.becker.nomla.mumble.audio.TestAudio
import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.mumble.audio.capture.VadMode
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.util.NomlaLog
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.util.NomlaTrustStore
import koeln.becker.nomla.util.Orbot

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The settings as the app opens them: SettingsActivity with its header list, each screen opened
 * from its header, and what the screens do. Tall enough that every row of a screen is laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SettingsActivityTest : MurmurdTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The activity is built and set up as the test instance is created; JUnit creates a new
     * instance for each test, so every test starts at the header list.
     */
    private val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The default SharedPreferences, from which the push-to-talk key is read back.
     */
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Closes any session a test opened before resetting the audio source, then idles so work
     * posted by the close runs before the next test.
     */
    @After
    fun close() {
        SessionManager.get(app).session.value?.close()
        // Resets the source ShadowAudioRecord reads from, so a microphone set up by one test does
        // not carry into the next.
        ShadowAudioRecord.clearSource()
        idle()
    }

    /**
     * Runs every task already queued on the main looper, including fragment transactions started
     * by clicks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls read until it yields a non-null value, with WAIT_MILLIS as the limit.
     */
    private fun <T> await(what: String, read: () -> T?): T = awaitOnMainLooper(what, WAIT_MILLIS, read)

    /**
     * Read afresh on each access, so it follows navigation between headers and screens.
     */
    private val shown: NomlaPreferenceFragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.settings_container) as NomlaPreferenceFragment

    /** Opens the screen of the header titled [title], as a tap on it does. */
    private fun open(title: Int): NomlaPreferenceFragment {
        // Only the header screen's top-level preferences are searched; if no title matches,
        // first() throws NoSuchElementException.
        val headers = shown.preferenceScreen
        (0 until headers.preferenceCount).map(headers::getPreference).first { it.title == app.getString(title) }.performClick()
        // The fragment replacement the click starts takes effect only once the looper is idled.
        idle()
        return shown
    }

    /**
     * The !! makes a missing key fail at the lookup instead of later in the test.
     */
    private fun <T : Preference> NomlaPreferenceFragment.find(key: String): T = findPreference<T>(key)!!

    /** The view a [key]'s row is bound to. */
    private fun NomlaPreferenceFragment.row(key: String): View =
        listView.findViewHolderForAdapterPosition((listView.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(key))!!.itemView

    @Test
    fun eachScreenOpensFromItsHeaderUnderItsTitle() {
        assertEquals(app.getString(R.string.action_settings), activity.supportActionBar!!.title)
        val screens = mapOf(
            R.string.appearance to AppearanceSettingsFragment::class.java,
            R.string.speakingAndAudio to AudioSettingsFragment::class.java,
            R.string.controls to ControlsSettingsFragment::class.java,
            R.string.chatAndNotifications to ChatSettingsFragment::class.java,
            R.string.connection to ConnectionSettingsFragment::class.java,
            R.string.accountAndCertificates to AuthenticationSettingsFragment::class.java,
            R.string.about to AboutSettingsFragment::class.java,
        )
        // Comparing counts makes sure the header screen has no header this loop skips.
        assertEquals(screens.size, shown.preferenceScreen.preferenceCount)
        for ((title, screen) in screens) {
            assertEquals(screen, open(title).javaClass)
            assertEquals(app.getString(title), activity.supportActionBar!!.title)
            // Up goes back to the headers.
            activity.onSupportNavigateUp()
            // The back navigation runs only when the looper is idled.
            idle()
            assertEquals(SettingsHeadersFragment::class.java, shown.javaClass)
            assertEquals(app.getString(R.string.action_settings), activity.supportActionBar!!.title)
        }
    }

    @Test
    fun theVoiceActivityOptionsShowInVoiceActivityWithTheThresholdsOfTheChosenGate() {
        val audio = open(R.string.speakingAndAudio)
        val category = audio.find<PreferenceGroup>("voiceActivitySettings")
        // Keeps the four threshold settings in the listed order and drops the hidden ones, so the
        // result names the thresholds the chosen gate shows.
        fun shownThresholds() = listOf(Settings.VAD_START, Settings.VAD_STOP, Settings.DETECTION_THRESHOLD, Settings.VAD_SENSITIVITY)
            .filter { audio.find<Preference>(it.key).isVisible }
        // Idled before any visibility is read, so work posted while the screen opened has run.
        idle()
        assertTrue(category.isVisible)
        // With the starting settings the category is visible and shows only the start and stop
        // thresholds.
        assertEquals(listOf(Settings.VAD_START, Settings.VAD_STOP), shownThresholds())

        // Assigning value stores the choice, as picking it would; with push-to-talk the whole
        // voice activity category is hidden.
        audio.find<ListPreference>(Settings.INPUT_METHOD.key).value = TransmitMode.PUSH_TO_TALK.preferenceValue
        idle()
        assertFalse(category.isVisible)

        audio.find<ListPreference>(Settings.INPUT_METHOD.key).value = TransmitMode.VOICE_ACTIVITY.preferenceValue
        // With voice activity again and the probability gate chosen, only the detection threshold
        // is shown.
        audio.find<ListPreference>(Settings.VAD_MODE.key).value = VadMode.PROBABILITY.preferenceValue
        idle()
        assertTrue(category.isVisible)
        assertEquals(listOf(Settings.DETECTION_THRESHOLD), shownThresholds())
    }

    @Test
    fun aMovedSliderIsStoredAndTheLiveSessionRunsWithIt() {
        // Pins the server's certificate for MumbleServer.HOST before connecting.
        NomlaTrustStore.pinCertificate(app, MumbleServer.HOST, server.certificate)
        // addServer returns the saved Server, which startServerConnect then connects to.
        val saved = runBlocking { NomlaRepository.get(app).io { addServer(Server(-1, "test", MumbleServer.HOST, server.port, "slider", null)) } }
        startServerConnect(app, saved)
        val session = await("connected") { SessionManager.get(app).connected }
        // The session starts with a hold of 250 ms.
        assertEquals(250, session.config.audio.vad.holdMs)

        val audio = open(R.string.speakingAndAudio)
        // The slider is found inside the bound view of the vadHold row.
        val slider = audio.row("vadHold").findViewById<Slider>(R.id.slider)
        // A key press moves the slider by a step, as the user would.
        slider.requestFocus()
        // One DPAD_RIGHT step takes the hold from 250 to 260 ms.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        // The new value reaches the row's label and Settings at once; the running session's config
        // is polled, since it changes only later.
        assertEquals("260 ms", audio.row("vadHold").findViewById<TextView>(R.id.slider_value).text.toString())
        assertEquals(260, Settings.getInstance(app).vad.holdMs)
        await("the new hold in the session") { session.config.audio.vad.holdMs.takeIf { it == 260 } }
    }

    @Test
    fun aSliderShowsItsTopLabelAtTheTopAndOtherwiseItsValueDividedAndFormatted() {
        val audio = open(R.string.speakingAndAudio)
        val label = { key: String -> audio.row(key).findViewById<TextView>(R.id.slider_value).text.toString() }
        // rnnoiseStrength starts at its top value, which is shown as the unlimited label and not
        // as a number.
        assertEquals(app.getString(R.string.rnnoise_strength_unlimited), label("rnnoiseStrength"))
        // inputQuality's starting value is shown divided and with its unit, as 40 kbit/s.
        assertEquals("40 kbit/s", label("inputQuality"))
    }

    @Test
    fun theMicrophoneTestShowsTheLevelOnTheMeterUntilTappedAgain() {
        // Grants RECORD_AUDIO to the app before the test starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Frame i gets the tone's samples from i * TestAudio.FRAME on, so consecutive frames
        // continue one tone.
        TestAudio.microphone { i -> TestAudio.tone(1000.0, 4000.0, TestAudio.FRAME, i * TestAudio.FRAME) }
        val audio = open(R.string.speakingAndAudio)
        val caption = { audio.row("inputLevelMeter").findViewById<TextView>(R.id.level_meter_caption).text.toString() }
        assertEquals(app.getString(R.string.inputLevelMeterIdle), caption())

        audio.find<Preference>("audioTestMicrophone").performClick()
        // The caption leaves the idle text once a level has been read.
        await("a reading") { caption().takeIf { it != app.getString(R.string.inputLevelMeterIdle) } }
        audio.find<Preference>("audioTestMicrophone").performClick()
        // A second tap stops the test, and the caption is back to the idle text at once.
        assertEquals(app.getString(R.string.inputLevelMeterIdle), caption())
    }

    @Test
    fun aPressedKeyBecomesThePushToTalkKeyOnOk() {
        val controls = open(R.string.controls)
        controls.find<Preference>("pttKey").performClick()
        idle()
        // The preference's dialog is the screen's only child fragment; its AlertDialog holds the
        // key display.
        val dialog = (controls.childFragmentManager.fragments.single() as DialogFragment).dialog as AlertDialog
        val value = dialog.findViewById<TextView>(R.id.key_select_value_view)!!
        assertEquals(app.getString(R.string.no_ptt_key), value.text.toString())

        (value.parent as View).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        // The name without KEYCODE_; Robolectric's keyCodeToString gives the bare number.
        assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_VOLUME_UP).removePrefix("KEYCODE_"), value.text.toString())
        // Only OK stores the key, as its key code under pttKey.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, preferences.getInt("pttKey", KeyEvent.KEYCODE_UNKNOWN))
    }

    @Test
    fun theBatteryRowAsksForTheExemptionAndOnceExemptOpensTheSettings() {
        val connection = open(R.string.connection)
        val battery = connection.find<Preference>("battery_optimization")
        // In Robolectric the app starts out not exempt from battery optimization.
        assertEquals(app.getString(R.string.battery_optimization_optimized), battery.summary)
        battery.performClick()
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The request names the app's own package as a package: Uri.
        assertEquals("package:${app.packageName}", request.dataString)

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Back from the system's settings.
        controller.pause().resume()
        // The summary is refreshed on resume and now reports the exemption.
        assertEquals(app.getString(R.string.battery_optimization_unrestricted), battery.summary)
        battery.performClick()
        // Once exempt, a click opens the general battery optimization settings instead of a
        // request.
        assertEquals(ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun torCanBeSwitchedOnOnlyWithOrbotInstalled() {
        // Without the package installed, the Tor switch is disabled.
        assertFalse(open(R.string.connection).find<Preference>(Settings.USE_TOR.key).isEnabled)
        // Back to the headers, so open can find the connection header again.
        activity.onSupportNavigateUp()
        idle()

        // Installing a package under that name is enough to enable the switch.
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = Orbot.PACKAGE_NAME })
        assertTrue(open(R.string.connection).find<Preference>(Settings.USE_TOR.key).isEnabled)
    }

    @Test
    fun theShareLogRowSharesTheLogWithTheAddressMaskedAndTellsWhenItCannot() {
        // A log line with a host and port; the shared copy must mask the host and keep the port.
        NomlaLog.w("NomlaConnection", "No route to voice.example.org:64738")
        val row = open(R.string.about).find<Preference>("shareLog")
        row.performClick()
        // The share is wrapped in a chooser, whose EXTRA_INTENT is the ACTION_SEND intent itself.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The log is shared as a content: Uri and read back through the content resolver.
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        val text = app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        assertTrue(text, "No route to <host>:64738" in text)
        assertFalse(text, "voice.example.org" in text)

        // A file where the log's folder goes: the export fails, and says so.
        File(app.cacheDir, "shared_logs").apply { deleteRecursively() }.writeText("")
        // No chooser starts; the failure text is then polled for anywhere in the activity's view
        // tree.
        row.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        val failed = app.getString(R.string.share_log_failed)
        await("the failure") { ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, failed, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull() }
    }

    companion object {
        /**
         * One limit for every wait in this class.
         */
        private const val WAIT_MILLIS = 15_000L
    }
}
