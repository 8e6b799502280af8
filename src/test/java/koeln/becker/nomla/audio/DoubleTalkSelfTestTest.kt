package koeln.becker.nomla.audio

import android.content.Context
import android.media.MediaFormat
import koeln.becker.nomla.R
import koeln.becker.nomla.mumble.audio.AndroidAudioTrackSink
import koeln.becker.nomla.mumble.audio.AudioSettings
import koeln.becker.nomla.mumble.audio.PlayingAudioTrack
import koeln.becker.nomla.mumble.audio.SelfTestPhase
import koeln.becker.nomla.mumble.audio.SelfTestReading
import koeln.becker.nomla.mumble.audio.TestAudio
import koeln.becker.nomla.mumble.audio.TestAudio.FRAME
import koeln.becker.nomla.mumble.audio.TestAudio.await
import koeln.becker.nomla.mumble.audio.TestAudio.tone
import koeln.becker.nomla.mumble.audio.capture.AndroidAudioRecordSource
import koeln.becker.nomla.mumble.audio.capture.EchoCancellationMode
import koeln.becker.nomla.mumble.audio.capture.NoiseSuppressionMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The double-talk self test as its factory makes it: the bundled voice decoded by a device decoder
 * that passes PCM through (Robolectric's MediaExtractor and MediaCodec), played on Robolectric's
 * speaker, and heard back by its microphone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayingAudioTrack::class])
class DoubleTalkSelfTestTest {

    @After
    fun clearMicrophone() = ShadowAudioRecord.clearSource()

    @Test
    fun listenMeasuresHowMuchOfThePlayedVoiceIsHeardThenTalkMeasuresTheVoiceKept() {
        val context = RuntimeEnvironment.getApplication()
        decodableVoice(context)
        echoingMicrophone(talkFrom = LISTEN_FRAMES)
        val readings = CopyOnWriteArrayList<SelfTestReading>()
        // Without echo cancellation or denoiser, the detector hears the echo as it is.
        val settings = AudioSettings(echoCancellation = EchoCancellationMode.NONE, noiseSuppression = NoiseSuppressionMode.NONE)
        val engine = DoubleTalkSelfTestFactory(context, AndroidAudioRecordSource.Factory(), AndroidAudioTrackSink.Factory(), settings)
            .create { readings += it }
        engine.start()
        try {
            await("the voice kept", seconds = 60) { readings.any { it.keptDb != null } }
        } finally {
            engine.stop()
        }

        val listen = readings.filter { it.phase == SelfTestPhase.LISTEN }
        assertEquals(LISTEN_FRAMES / 5, listen.size)
        assertNull(listen.first().heardPercent)
        assertTrue(listen.any { it.voicePlaying } && listen.any { !it.voicePlaying })
        val heard = listen.last()
        assertTrue("heard ${heard.heardPercent}%", heard.heardPercent!! >= 70)
        // The gate held open after the voice falls in the echo tail, which is not counted.
        assertTrue("false opens ${heard.falseOpenPercent}%", heard.falseOpenPercent!! <= 5)
        assertNull(heard.keptDb)
        val talk = readings.last()
        assertEquals(SelfTestPhase.TALK, talk.phase)
        assertEquals(heard.heardPercent, talk.heardPercent)
        // The tone alone is about -21 dBFS; the echo adds to it.
        assertNotNull(talk.keptDb)
        assertTrue("kept ${talk.keptDb} dB", talk.keptDb!! in -24f..-12f)
        assertTrue(!engine.echoCancelled)
        // The sheet may stop it once more as it goes.
        engine.stop()
    }

    private companion object {
        const val LISTEN_FRAMES = 600
    }
}

private const val VOICE = "double_talk_voice"
private const val CODEC_BUFFER = 4096

/** Lets [SelfTestVoice] decode the bundled voice: a device decoder that passes its PCM through. */
internal fun decodableVoice(context: Context) {
    val wav = context.resources.openRawResource(R.raw.double_talk_voice).use { it.readBytes() }
    val pcm = wav.copyOfRange(String(wav, Charsets.ISO_8859_1).indexOf("data") + 8, wav.size)
    DataSource.setFileDescriptorTransform { _, _ -> VOICE }
    ShadowMediaExtractor.addTrack(
        DataSource.toDataSource(VOICE), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, TestAudio.RATE, 1), pcm,
    )
    ShadowMediaCodec.addDecoder(
        MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(CODEC_BUFFER, CODEC_BUFFER) { input, output -> output.put(input) },
    )
}

/** The microphone hears what the speaker ([PlayingAudioTrack]) plays last; from frame [talkFrom] on, the user's tone too. */
internal fun echoingMicrophone(talkFrom: Int) {
    synchronized(PlayingAudioTrack.played) { PlayingAudioTrack.played.clear() }
    TestAudio.microphone { i ->
        val echo = synchronized(PlayingAudioTrack.played) {
            PlayingAudioTrack.played.takeLast(FRAME).toShortArray().copyOf(FRAME)
        }
        if (i < talkFrom) echo else ShortArray(FRAME) { (echo[it] + tone(1000.0, 4000.0, FRAME, i * FRAME)[it]).toShort() }
    }
}
