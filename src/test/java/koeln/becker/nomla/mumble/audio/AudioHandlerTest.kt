/*
 * Drives the voice stack that DefaultAudioHandlerFactory builds on Robolectric's audio shadows,
 * with PlayingAudioTrack recording what is played. The first test feeds a scripted microphone
 * through voice activity detection and decodes the packets handed to the encode listener, checking
 * that only the tone and its hold time are sent, as Opus, ended by exactly one terminator. The
 * second encodes three tones as packets of three sessions, feeds them to the voice handler and
 * measures each tone in the played output, checking per-user volume, local mute and talk-state
 * callbacks. Each test shuts the handler down in a finally block.
 */
package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.audio.TestAudio.FRAME
import koeln.becker.nomla.mumble.audio.TestAudio.amplitude
import koeln.becker.nomla.mumble.audio.TestAudio.await
import koeln.becker.nomla.mumble.audio.TestAudio.tone
import koeln.becker.nomla.mumble.audio.capture.VoiceActivityDetector
import koeln.becker.nomla.mumble.audio.inputmode.ActivityInputMode
import koeln.becker.nomla.mumble.model.TalkState
import koeln.becker.nomla.mumble.model.UserState
import koeln.becker.nomla.mumble.net.NomlaUdpMessageType
import koeln.becker.nomla.mumble.net.UdpAudioCodec
import koeln.becker.nomla.mumble.net.UdpProtocol
import koeln.becker.nomla.mumble.net.VoicePacket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The voice stack as DefaultAudioHandlerFactory makes it, on Robolectric's microphone and speaker. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayingAudioTrack::class])
class AudioHandlerTest {

    /**
     * The shadow's microphone source is shared across tests, so it is cleared for the next one.
     */
    @After
    fun clearMicrophone() = ShadowAudioRecord.clearSource()

    @Test
    fun aSpokenToneIsSentAsOpusPacketsAndSilenceIsNot() {
        // 300 ms of silence, 500 ms of a tone at about -21 dBFS, then silence.
        TestAudio.microphone { i -> if (i in TONE_FRAMES) tone(1000.0, 4000.0, FRAME, i * FRAME) else ShortArray(FRAME) }
        // Thread-safe lists, because the listener is called from the audio threads while the test
        // thread reads them.
        val packets = CopyOnWriteArrayList<VoicePacket>()
        val transmitting = CopyOnWriteArrayList<Boolean>()
        val host = TestAudio.host(object : AudioHandler.AudioEncodeListener {
            override fun onAudioEncoded(data: ByteArray, length: Int) {
                // Decoded with the protobuf framing; the !! fails the test on any packet that does
                // not decode.
                packets += UdpAudioCodec.decode(UdpProtocol.PROTOBUF, data, length)!!
            }

            override fun onTalkingStateChanged(talking: Boolean) {
                transmitting += talking
            }
        })
        val audio = DefaultAudioHandlerFactory.create(
            host, AudioConfig.of(AudioSettings(), null), TestAudio.params(ActivityInputMode(VoiceActivityDetector())),
        ) {}
        try {
            // Waits for the gate to open and then close exactly once; a second opening would
            // lengthen the list and make the wait time out.
            await("the end of the transmission") { transmitting == listOf(true, false) }
        } finally {
            audio.shutdown()
        }

        assertTrue(packets.all { it.codec == NomlaUdpMessageType.UDPVoiceOpus })
        // Nothing of the leading silence; the gate opens with the tone and holds it for 250 ms.
        assertEquals(TONE_FRAMES.first.toDouble(), packets.first().frameNumber.toDouble(), 2.0)
        // With a 25-frame hold, the last packet must lie between frame 79, the tone's last, and 79
        // + 25 + 5 = 109.
        assertTrue(packets.last().frameNumber.toInt() in TONE_FRAMES.last..TONE_FRAMES.last + HOLD_FRAMES + 5)
        // Only the last packet carries the terminator flag.
        assertEquals(listOf(packets.last()), packets.filter { it.isTerminator })
        // A packet from the middle decodes to the tone.
        val pcm = FloatArray(FRAME * 2)
        OpusDecoder(TestAudio.RATE, 1).use { decoder ->
            packets.take(packets.size / 2).forEach { decoder.decodeFloat(it.data, 0, it.data.size, pcm, pcm.size) }
        }
        // Scales the decoder's floats back to 16-bit samples so they can be measured like the
        // microphone input.
        val decoded = ShortArray(pcm.size) { (pcm[it] * Short.MAX_VALUE).toInt().toShort() }
        // The tone went in at amplitude 4000; more than 2000 after encoding and decoding shows
        // that it arrived.
        assertTrue("tone amplitude ${amplitude(decoded, 1000.0)}", amplitude(decoded, 1000.0) > 2000)
    }

    @Test
    fun twoTalkersAreDecodedScaledAndMixedAndALocallyMutedOneIsDropped() {
        // A silent microphone, so the handler only plays and sends nothing.
        TestAudio.microphone { ShortArray(FRAME) }
        // FULL has no entry among the users, so it plays at its own level; HALF is set to half
        // volume and MUTED is muted locally.
        val users = listOf(UserState(HALF, "half", 0, localVolume = 0.5f), UserState(MUTED, "muted", 0, isLocalMuted = true))
        // Talk states per session, appended from the audio threads.
        val states = ConcurrentHashMap<Int, MutableList<TalkState>>()
        val host = TestAudio.host(
            object : AudioHandler.AudioEncodeListener {
                override fun onAudioEncoded(data: ByteArray, length: Int) = Unit
                override fun onTalkingStateChanged(talking: Boolean) = Unit
            },
            { session, state -> states.getOrPut(session) { CopyOnWriteArrayList() } += state },
            users,
        )
        // The recording of played samples is static and shared, so it is cleared under its own
        // lock before playback starts.
        synchronized(PlayingAudioTrack.played) { PlayingAudioTrack.played.clear() }
        val audio = DefaultAudioHandlerFactory.create(
            host, AudioConfig.of(AudioSettings(), null), TestAudio.params(ActivityInputMode(VoiceActivityDetector())),
        ) {}
        // One encoder per session, since an Opus encoder carries state from one frame to the next.
        val encoders = HERTZ.mapValues { OpusEncoder(TestAudio.RATE, 1, 40_000) }
        // 1275 bytes is the largest Opus frame.
        val opus = ByteArray(1275)
        try {
            for (packet in 0 until PACKETS) {
                for ((session, hz) in HERTZ) {
                    // Each packet holds two frames of tone at amplitude 8000, starting at sample
                    // packet * 2 * FRAME so the phase runs on without jumps.
                    val pcm = tone(hz, 8000.0, 2 * FRAME, packet * 2 * FRAME)
                    val length = encoders.getValue(session).encode(pcm, pcm.size, opus)
                    audio.voiceHandler.onVoicePacket(
                        VoicePacket(NomlaUdpMessageType.UDPVoiceOpus, 0, session, 2L * packet, opus.copyOf(length), packet == PACKETS - 1),
                    )
                }
                // Paces the packets at about their own length, so they arrive roughly as live
                // speech would.
                Thread.sleep(20)
            }
            // Only the two audible talkers are awaited; the muted one never reports a state.
            await("both talkers to end") { states[FULL]?.lastOrNull() == TalkState.PASSIVE && states[HALF]?.lastOrNull() == TalkState.PASSIVE }
        } finally {
            audio.shutdown()
            encoders.values.forEach(OpusEncoder::close)
        }

        val played = synchronized(PlayingAudioTrack.played) { PlayingAudioTrack.played.toShortArray() }
        val full = amplitude(played, HERTZ.getValue(FULL))
        // HALF's tone must be played at half of FULL's amplitude, within 0.1.
        assertEquals(0.5, amplitude(played, HERTZ.getValue(HALF)) / full, 0.1)
        // The muted session's pitch must stay below 2% of FULL's, that is, it is practically
        // absent from the output.
        assertTrue(amplitude(played, HERTZ.getValue(MUTED)) < full / 50)
        // A locally muted talker gets no talk state at all, not even TALKING.
        assertEquals(null, states[MUTED])
        assertEquals(TalkState.TALKING, states.getValue(FULL).first())
    }

    private companion object {
        val TONE_FRAMES = 30 until 80
        const val HOLD_FRAMES = 25
        const val PACKETS = 40
        const val FULL = 10
        const val HALF = 11
        const val MUTED = 12
        val HERTZ = mapOf(FULL to 500.0, HALF to 1200.0, MUTED to 2500.0)
    }
}
