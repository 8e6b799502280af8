/*
 * Runs MicCheck with Robolectric's microphone and speaker, the way the app builds it. TestAudio
 * feeds the shadow AudioRecord silence for the first SILENT_FRAMES frames and a 1000 Hz tone after
 * that. The PlayingAudioTrack shadow collects every sample the check plays back. The test waits
 * for voice readings, stops the check, and then checks the levels of the readings and the tone in
 * the played tail. The @After hook clears the microphone source, so no later test reads this one's
 * frames.
 */
package koeln.becker.nomla.audio

import koeln.becker.nomla.mumble.audio.AndroidAudioTrackSink
import koeln.becker.nomla.mumble.audio.AudioSettings
import koeln.becker.nomla.mumble.audio.MeterReading
import koeln.becker.nomla.mumble.audio.PlayingAudioTrack
import koeln.becker.nomla.mumble.audio.TestAudio
import koeln.becker.nomla.mumble.audio.TestAudio.FRAME
import koeln.becker.nomla.mumble.audio.TestAudio.amplitude
import koeln.becker.nomla.mumble.audio.TestAudio.await
import koeln.becker.nomla.mumble.audio.TestAudio.tone
import koeln.becker.nomla.mumble.audio.capture.AndroidAudioRecordSource
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.CopyOnWriteArrayList

/** The microphone check as AppContainer builds it, on Robolectric's microphone and speaker. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayingAudioTrack::class])
class MicCheckTest {

    @After
    fun clearMicrophone() = ShadowAudioRecord.clearSource()

    @Test
    fun aSpokenToneReadsAsVoiceAndIsPlayedBackWhileSilenceReadsAsNone() {
        // 500 ms of silence, then a tone at about -21 dBFS.
        TestAudio.microphone { i -> if (i >= SILENT_FRAMES) tone(1000.0, 4000.0, FRAME, i * FRAME) else ShortArray(FRAME) }
        // The played buffer is static, so samples left by earlier tests are dropped first, under
        // the same lock the final read takes.
        synchronized(PlayingAudioTrack.played) { PlayingAudioTrack.played.clear() }
        // The check appends readings while await counts them on the test thread, so a
        // copy-on-write list keeps that count from hitting a list in mid-change.
        val readings = CopyOnWriteArrayList<MeterReading>()
        val check = MicCheck(
            RuntimeEnvironment.getApplication(), AndroidAudioRecordSource.Factory(), AndroidAudioTrackSink.Factory(),
        ) { readings += it }
        check.start(AudioSettings())
        try {
            // Waiting for four voice readings lets the tone run long enough that both the last
            // reading and the last four played frames come from it.
            await("voice", seconds = 20) { readings.count { it.voice } >= 4 }
        } finally {
            // Stopping in finally releases the microphone and speaker even when the wait times
            // out.
            check.stop()
        }

        // A reading every 5 frames: the first ones are of the silence.
        val silence = readings.takeWhile { !it.voice }
        // With 50 silent frames and a reading every 5 frames there are 10 readings of silence; the
        // bound 50 / 5 - 1 = 9 allows one of them to go missing at the edge.
        assertTrue("${silence.size} readings of silence", silence.size >= SILENT_FRAMES / 5 - 1)
        assertFalse(silence.any { it.levelDbfs > -60f })
        // The tone is at about -21 dBFS, so -30 leaves a 9 dB margin for the meter's smoothing.
        assertTrue(readings.last().levelDbfs > -30f)
        val played = synchronized(PlayingAudioTrack.played) { PlayingAudioTrack.played.takeLast(4 * FRAME).toShortArray() }
        // The played tail must carry the 1000 Hz tone at more than half of the 4000.0 given to
        // tone, so the check plays the microphone back and does not only meter it.
        assertTrue("played back ${amplitude(played, 1000.0)}", amplitude(played, 1000.0) > 2000)
    }

    private companion object {
        const val SILENT_FRAMES = 50
    }
}
