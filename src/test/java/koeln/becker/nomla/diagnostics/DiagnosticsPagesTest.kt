/*
 * End-to-end tests of the live and record pages. Each test connects the app's own session through
 * startServerConnect, hosts one page fragment in a bare activity and drives it with clicks and
 * touch events. setUp pins the server certificate, turns debug features on, feeds Robolectric's
 * microphone silence or a tone depending on the tone flag, and swaps in a playback sink that keeps
 * only the first chunk of each playback. Because the session works on other threads, await runs
 * the main looper in small real-time steps until a view or state appears. close ends the session
 * after each test and removes the microphone source.
 */
package koeln.becker.nomla.diagnostics

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipInputStream
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.app.startServerConnect
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.MumbleServer
import koeln.becker.nomla.mumble.MurmurdTest
import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.audio.PcmPlaybackSink
import koeln.becker.nomla.mumble.audio.TestAudio
import koeln.becker.nomla.mumble.audio.TestAudio.FRAME
import koeln.becker.nomla.mumble.diagnostics.AbortReason
import koeln.becker.nomla.mumble.diagnostics.RecordingState
import koeln.becker.nomla.mumble.diagnostics.SendStage
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.util.NomlaTrustStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The live and record pages in an activity, on the app's session with a murmurd on 127.0.0.1,
 * with Robolectric's microphone silent or hearing a tone.
 */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsPagesTest : MurmurdTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use calls SessionManager.get again rather than holding a reference from
     * construction.
     */
    private val sessions get() = SessionManager.get(app)

    /**
     * Set by the test thread and read by the microphone source, which can run on another thread.
     */
    @Volatile
    private var tone = false

    /** The first chunk written to each sink the track player opened. */
    private val played = CopyOnWriteArrayList<ShortArray>()

    @Before
    fun setUp() {
        // Pinning the test server's certificate lets the connection to its host be accepted.
        NomlaTrustStore.pinCertificate(app, MumbleServer.HOST, server.certificate)
        PreferenceManager.getDefaultSharedPreferences(app).edit { putBoolean(Settings.DEBUG_FEATURES.key, true) }
        // The source is called per frame index i and reads tone on each call, so switching the
        // flag mid-test changes the frames that follow.
        TestAudio.microphone { i -> if (tone) TestAudio.tone(1000.0, 4000.0, FRAME, i * FRAME) else ShortArray(FRAME) }
        // Only micPlayback is replaced: its two arguments are ignored and every playback gets a
        // new FirstChunkSink that writes into played.
        AppContainer.of(app).replaceParts { parts -> parts.copy(micPlayback = { _, _ -> FirstChunkSink(played) }) }
    }

    @After
    fun close() {
        // The session can already be closed or absent, hence the safe call. Idling afterwards lets
        // main-thread teardown finish before the next test.
        sessions.session.value?.close()
        idle()
        // Removes the microphone source installed in setUp.
        ShadowAudioRecord.clearSource()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper, its clock moving with real time, until [read] gives a value. */
    private fun <T> await(what: String, read: () -> T?): T {
        // The deadline uses the wall clock, since the awaited work runs on real threads, not on
        // the looper's clock.
        val deadline = System.currentTimeMillis() + WAIT_MILLIS
        while (true) {
            // idleFor moves the paused looper's clock forward by POLL_MILLIS and runs whatever
            // falls due, so delayed main-thread work keeps pace with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(POLL_MILLIS))
            read()?.let { return it }
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what")
            // The sleep gives the session and audio threads real time between polls.
            Thread.sleep(POLL_MILLIS)
        }
    }

    private fun connect(name: String): Session {
        // Saving with id -1 yields the stored server with its id, which is what startServerConnect
        // receives. Each test passes its own user name.
        val saved = runBlocking { NomlaRepository.get(app).io { addServer(Server(-1, "test", MumbleServer.HOST, server.port, name, null)) } }
        startServerConnect(app, saved)
        // Returns the connected session once the manager reports one.
        return await("$name connected") { sessions.connected }
    }

    private fun host(fragment: Fragment): ActivityController<AppCompatActivity> =
        Robolectric.buildActivity(AppCompatActivity::class.java).setup().also {
            it.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        }

    private fun View.tap(x: Float) {
        // Down and up share one timestamp and point, at x on the view's vertical middle, so the
        // view sees a tap there.
        val now = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, height / 2f, 0))
        dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, height / 2f, 0))
    }

    /**
     * Null while the row is not laid out, which await treats as not ready yet.
     */
    private fun RecyclerView.row(position: Int): View? = findViewHolderForAdapterPosition(position)?.itemView

    @Test
    fun theLivePageOpensATappedStripInTheListWhereItsLevelFollowsTheCapture() {
        connect("alice")
        val fragment = DiagnosticsLiveFragment()
        host(fragment)
        val view = fragment.requireView()
        await("the console") { view.findViewById<View>(R.id.live_console).takeIf { it.isShown } }
        val strips = await("the strips laid out") { view.findViewById<StageStripsView>(R.id.live_strips).takeIf { it.width > 0 } }

        // The first strip is the microphone.
        strips.tap(strips.width / (2f * SendStage.entries.size))
        val list = view.findViewById<RecyclerView>(R.id.live_list)
        assertTrue(list.isShown)
        // The tap also stores the list as the chosen live view in Settings.
        assertEquals(LiveView.LIST, Settings.getInstance(app).debugLiveView)
        val microphone = await("the microphone's metrics") {
            // The row's position is the stage's ordinal. The row counts as ready once its metrics
            // area is shown.
            list.row(SendStage.MIC_RAW.ordinal)?.takeIf { it.findViewById<View>(R.id.stage_metrics).isShown }
        }
        val level = microphone.findViewById<ProgressBar>(R.id.stage_bar)
        // With silence the level bar stays at zero.
        assertEquals(0, level.progress)

        tone = true
        // The tone is about -21 dBFS, 70 % up the -70..0 dBFS scale.
        await("the tone's level") { level.progress.takeIf { it in 60..80 } }
    }

    @Test
    fun aFiveSecondRecordingIsReviewedKeepsItsReviewAndIsSharedAsAZip() {
        // The tone is on before connecting, so the whole recording hears it.
        tone = true
        val session = connect("bob")
        var fragment = DiagnosticsRecordFragment()
        var activity = host(fragment)
        var view = fragment.requireView()
        view.findViewById<View>(R.id.record_duration_5).performClick()
        view.findViewById<View>(R.id.record_start).performClick()
        val consent = await("the consent dialog") {
            (fragment.childFragmentManager.findFragmentByTag(RecordingConsentDialog.TAG)?.let { it as RecordingConsentDialog }?.dialog as? AlertDialog)?.takeIf { it.isShowing }
        }
        // Ticking this before confirming is what makes isRecordingNoticeHidden true below.
        consent.findViewById<CheckBox>(R.id.consent_dont_show)!!.isChecked = true
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(Settings.getInstance(app).isRecordingNoticeHidden)
        await("the progress") { view.findViewById<View>(R.id.record_progress_group).takeIf { it.isShown } }

        // Waits on the session's recording state rather than the view, taking the capture once it
        // is Finished.
        val capture = await("the capture") { (session.diagnostics.recording.value as? RecordingState.Finished)?.capture }
        // The five-second choice clicked earlier gives a capture of exactly 5000 ms.
        assertEquals(5_000L, capture.durationMs)
        val tracks = view.findViewById<RecyclerView>(R.id.record_tracks)
        // A row per track, then the four lanes.
        await("the track rows") { tracks.adapter?.itemCount?.takeIf { it == capture.tracks.size + 4 } }
        // Row 0 shows the first track in TrackRows.ordered order, which need not be
        // capture.tracks[0].
        val first = TrackRows.ordered(capture.tracks).first()
        val row = await("the first row") { tracks.row(0) }
        assertEquals(TrackListAdapter.trackName(app, first.id), row.findViewById<TextView>(R.id.track_name).text.toString())

        // Play from the start, then tap the middle of the waveform to hear it from there.
        row.findViewById<View>(R.id.track_play).performClick()
        await("the track played") { played.firstOrNull() }
        // The player writes 10 ms chunks.
        val chunk = first.sampleRate / 100
        // Playing from the start, the first sink's chunk equals the track's opening samples.
        assertArrayEquals(first.samples.copyOf(chunk), played[0])
        val timeline = row.findViewById<TimelineView>(R.id.track_timeline)
        timeline.tap(timeline.width / 2f)
        await("the track played from the middle") { played.getOrNull(1) }
        // Half the duration converted to samples: for example, 2500 ms at 48000 Hz gives sample
        // 120000. durationMs is a Long, so the product is computed before toInt.
        val middle = (capture.durationMs / 2 * first.sampleRate / 1_000).toInt()
        // The seek opens a second sink, whose first chunk starts at that sample.
        assertArrayEquals(first.samples.copyOfRange(middle, middle + chunk), played[1])

        // The rating and the note are set before the state is saved, so the restored page must
        // bring them back.
        row.findViewById<View>(R.id.track_rating_good).performClick()
        view.findViewById<TextView>(R.id.record_note).text = NOTE

        // The process dies with the page and comes back from its saved state.
        val saved = Bundle()
        // The state is saved before the lifecycle teardown, so the bundle holds the page's state.
        activity.saveInstanceState(saved).pause().stop().destroy()
        // setup(saved) creates a new activity whose fragment manager restores the record page from
        // the bundle.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup(saved)
        fragment = activity.get().supportFragmentManager.findFragmentById(android.R.id.content) as DiagnosticsRecordFragment
        view = fragment.requireView()
        // Waits for the restored page to list its rows again before sharing.
        await("the rows again") { view.findViewById<RecyclerView>(R.id.record_tracks).adapter?.itemCount?.takeIf { it > 0 } }
        view.findViewById<View>(R.id.record_share).performClick()
        // Sharing starts a chooser. The actual share intent sits inside it under EXTRA_INTENT.
        val chooser = await("the share sheet") { shadowOf(activity.get()).nextStartedActivity }
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!

        val entries = HashMap<String, ByteArray>()
        ZipInputStream(app.contentResolver.openInputStream(uri)).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes() }
        }
        assertTrue(String(entries.getValue("README.txt")).isNotBlank())
        // The review came back with the page: the note and the rating are in the export.
        val meta = JSONObject(String(entries.getValue("meta.json")))
        assertEquals(NOTE, meta.getString("note"))
        val rated = (0 until meta.getJSONArray("tracks").length()).map { meta.getJSONArray("tracks").getJSONObject(it) }
        assertEquals("good", rated.first { it.getString("id") == first.id }.getString("rating"))
        // Every track must be a WAV file starting with the RIFF tag, and every table a CSV with a
        // non-empty first line.
        capture.tracks.forEach { assertEquals("RIFF", String(entries.getValue("${it.id}.wav"), 0, 4, Charsets.US_ASCII)) }
        capture.tables.forEach { assertTrue(it.name, String(entries.getValue("${it.name}.csv")).lines().first().isNotEmpty()) }
    }

    @Test
    fun cancellingARecordingReturnsToIdle() {
        // With the notice hidden beforehand, start goes straight to recording and no consent
        // dialog is awaited.
        Settings.getInstance(app).setRecordingNoticeHidden(true)
        val session = connect("carol")
        val fragment = DiagnosticsRecordFragment()
        host(fragment)
        val view = fragment.requireView()
        view.findViewById<View>(R.id.record_start).performClick()
        await("the recording") { session.diagnostics.recording.value as? RecordingState.Recording }
        // Start stays disabled while a recording runs.
        assertFalse(view.findViewById<View>(R.id.record_start).isEnabled)

        view.findViewById<View>(R.id.record_cancel).performClick()
        await("idle") { view.findViewById<View>(R.id.record_progress_group).takeUnless { it.isShown } }
        // Cancelling leaves the state Idle, with CANCELLED as the reason.
        assertEquals(RecordingState.Idle(AbortReason.CANCELLED), session.diagnostics.recording.value)
        assertTrue(view.findViewById<View>(R.id.record_start).isEnabled)
        assertEquals(app.getString(R.string.debug_record_cancelled), view.findViewById<TextView>(R.id.record_status).text.toString())
    }

    @Test
    fun aStartConfirmedAfterTheSessionEndedIsRefusedWithItsMessage() {
        connect("dave")
        val fragment = DiagnosticsRecordFragment()
        host(fragment)
        val view = fragment.requireView()
        view.findViewById<View>(R.id.record_start).performClick()
        val consent = await("the consent dialog") {
            (fragment.childFragmentManager.findFragmentByTag(RecordingConsentDialog.TAG)?.let { it as RecordingConsentDialog }?.dialog as? AlertDialog)?.takeIf { it.isShowing }
        }
        // The session ends while the dialog is still open, so the confirmation below arrives after
        // it.
        sessions.session.value!!.close()
        // The start button turning disabled shows the page has seen the session go.
        await("the page offline") { view.findViewById<View>(R.id.record_start).takeUnless { it.isEnabled } }

        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val status = view.findViewById<TextView>(R.id.record_status)
        assertTrue(status.isShown)
        // The refusal is reported in the status line rather than starting a recording.
        assertEquals(app.getString(R.string.debug_record_refused_offline), status.text.toString())
    }

    /** Keeps the first chunk written to it, then takes the rest as played at once. */
    private class FirstChunkSink(private val played: MutableList<ShortArray>) : PcmPlaybackSink {
        /**
         * Cleared after the first write, so each sink keeps exactly one chunk.
         */
        private var first = true

        override fun write(buffer: ShortArray, length: Int): Int {
            // copyOf(length) keeps only the written part, in an array of its own.
            if (first) played += buffer.copyOf(length)
            first = false
            return length
        }

        /**
         * The other calls do nothing, since this sink drives no audio device.
         */
        override fun play() = Unit
        override fun pause() = Unit
        override fun stop() = Unit
        override fun flush() = Unit
        override fun release() = Unit
    }

    companion object {
        /**
         * Each await gives up after thirty seconds, polling every 20 ms.
         */
        private const val WAIT_MILLIS = 30_000L
        private const val POLL_MILLIS = 20L
        private const val NOTE = "Crackles after two seconds"
    }
}
