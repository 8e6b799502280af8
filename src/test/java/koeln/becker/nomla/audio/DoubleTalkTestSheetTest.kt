/*
 * Runs DoubleTalkTestSheet in a plain AppCompatActivity with RNNoise chosen and a 20 dB limit. It
 * uses the bundled voice, decoded through Robolectric's codec shadows, and the echoing microphone
 * set up by DoubleTalkSelfTestTest's helpers. The test starts the run from the sheet's toggle and
 * waits for the listen instruction, both percentages and the talk instruction. It then resets the
 * strength and checks both the label and the stored setting. ShadowAudioRecord's source is cleared
 * after each test so the microphone does not carry over.
 */
package koeln.becker.nomla.audio

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import java.time.Duration
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.mumble.audio.PlayingAudioTrack
import koeln.becker.nomla.mumble.audio.capture.NoiseSuppressionMode
import koeln.becker.nomla.mumble.audio.capture.RnnoisePreprocessor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The double-talk sheet in an activity, on the bundled voice played on Robolectric's speaker and
 * heard back by its microphone, the user's tone joining after the listen phase.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayingAudioTrack::class])
class DoubleTalkTestSheetTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun clearMicrophone() = ShadowAudioRecord.clearSource()

    /** Runs the main looper, its clock moving with real time, until [read] gives a value. */
    private fun <T> await(what: String, read: () -> T?): T {
        // Unlike awaitOnMainLooper, each round moves the looper clock 20 ms and then sleeps 20 ms,
        // so delayed posts on the sheet run roughly in step with real time; the wall-clock
        // deadline is 60 s.
        val deadline = System.currentTimeMillis() + WAIT_MILLIS
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(POLL_MILLIS))
            read()?.let { return it }
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(POLL_MILLIS)
        }
    }

    @Test
    fun theSheetRunsListenThenTalkAndShowsThePercentagesWithTheRnnoiseStrength() {
        PreferenceManager.getDefaultSharedPreferences(app).edit {
            putString("noiseSuppression", NoiseSuppressionMode.RNNOISE.preferenceValue)
        }
        // Stored through Settings, while noise suppression went in under its raw key; the sheet
        // shows both.
        Settings.getInstance(app).rnnoiseAttenuationLimitDb = 20f
        decodableVoice(app)
        // The user's tone joins the echo from microphone frame 600 on.
        echoingMicrophone(talkFrom = LISTEN_FRAMES)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val sheet = DoubleTalkTestSheet()
        sheet.show(activity.supportFragmentManager, null)
        // sheet.view stays null until the dialog fragment has created its view.
        val view = await("the sheet") { sheet.view }
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()

        assertEquals(app.getString(R.string.double_talk_method, "Strong (RNNoise)"), text(R.id.double_talk_method))
        assertEquals("20 dB", text(R.id.double_talk_strength_value))
        view.findViewById<TextView>(R.id.double_talk_toggle).performClick()
        await("the listen phase") { text(R.id.double_talk_instruction).takeIf { it == app.getString(R.string.double_talk_listen) } }
        // Digits, a space and a percent sign, so the wait ends only once a number is shown.
        val percent = Regex("\\d+ %")
        await("the heard percentage") { percent.find(text(R.id.double_talk_heard)) }
        await("the false-open percentage") { percent.find(text(R.id.double_talk_false_open)) }
        await("the talk phase") { text(R.id.double_talk_instruction).takeIf { it == app.getString(R.string.double_talk_talk) } }
        // During the talk phase the toggle reads as stop.
        assertEquals(app.getString(R.string.double_talk_stop), text(R.id.double_talk_toggle))

        // Reset clears the limit at once, in both the label and the stored setting.
        view.findViewById<TextView>(R.id.double_talk_strength_reset).performClick()
        assertEquals(app.getString(R.string.rnnoise_strength_unlimited), text(R.id.double_talk_strength_value))
        assertEquals(RnnoisePreprocessor.UNLIMITED, Settings.getInstance(app).rnnoiseAttenuationLimitDb)

        // Dismissing the sheet stops the test.
        sheet.dismiss()
        // Runs the work the dismissal posts before @After clears the microphone source.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private companion object {
        /**
         * The whole run up to the talk phase has to fit within this.
         */
        const val WAIT_MILLIS = 60_000L
        const val POLL_MILLIS = 20L
        const val LISTEN_FRAMES = 600
    }
}
