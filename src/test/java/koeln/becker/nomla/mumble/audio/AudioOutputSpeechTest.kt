/*
 * Tests one talker's AudioOutputSpeech directly, without threads or Android. Each test instance
 * encodes four Opus packets of PACKET samples, each a tone of its own pitch, and feeds them in a
 * chosen order. play pulls two FRAME-sized blocks into played for each packet length, and heard
 * finds the strongest pitch in one packet-length slice, so the pitches heard can be compared with
 * the order sent. The late, lost and concealed counters and the talk states reported to the
 * listener show how the buffer dealt with reordering and loss.
 */
package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.audio.TestAudio.FRAME
import koeln.becker.nomla.mumble.audio.TestAudio.amplitude
import koeln.becker.nomla.mumble.audio.TestAudio.tone
import koeln.becker.nomla.mumble.model.TalkState
import koeln.becker.nomla.mumble.net.NomlaUdpMessageType
import koeln.becker.nomla.mumble.net.VoicePacket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** One talker's jitter buffer and decoder: 20 ms packets, each a tone of its own pitch. */
class AudioOutputSpeechTest {
    private val states = mutableListOf<TalkState>()
    /**
     * A gain of 1 keeps the played amplitude as encoded, and the listener only records talk
     * states.
     */
    private val speech = AudioOutputSpeech(SESSION, FRAME, object : AudioOutputSpeech.Listener {
        override fun onTalkStateUpdated(session: Int, state: TalkState) {
            states += state
        }

        override fun gainOf(session: Int) = 1f
    }, FloatArray(1))
    private val played = ArrayList<Float>()
    /**
     * Each packet is encoded once and trimmed to the length the encoder returns.
     */
    private val packets = OpusEncoder(TestAudio.RATE, 1, 40_000).use { encoder ->
        HERTZ.indices.map { k ->
            val opus = ByteArray(1275)
            opus.copyOf(encoder.encode(tone(HERTZ[k], 8000.0, PACKET, k * PACKET), PACKET, opus))
        }
    }

    @After
    fun close() = speech.close()

    private fun send(k: Int) =
        speech.addFrameToBuffer(VoicePacket(NomlaUdpMessageType.UDPVoiceOpus, 0, SESSION, 2L * k, packets[k], k == HERTZ.lastIndex))

    /** Plays one packet's length; false once the speech has ended. */
    private fun play(): Boolean = (0 until 2).all {
        // needSamples fills samples with FRAME samples and returns whether the speech still goes
        // on; all stops at the first false, so a packet length may be cut short at the end.
        speech.needSamples(FRAME).also { alive -> if (alive) for (i in 0 until FRAME) played += speech.samples[i] }
    }

    /** The pitch heard most in the [k]th packet's length of what was played. */
    private fun heard(k: Int): Double {
        // Converts the kth packet length of played floats into 16-bit samples so they can be
        // measured.
        val block = ShortArray(PACKET) { (played[k * PACKET + it] * Short.MAX_VALUE).toInt().toShort() }
        // The listed pitch with the largest amplitude in the block.
        return HERTZ.maxBy { amplitude(block, it) }
    }

    @Test
    fun packetsArrivingOutOfOrderArePlayedInOrder() {
        // Each packet arrives ahead of its time, packet 1 behind packet 2.
        send(0)
        send(2)
        send(1)
        play()
        send(3)
        repeat(3) { play() }

        // The pitches come out as 400, 800, 1200 and 1600 Hz, in send order, although packet 2
        // arrived before packet 1.
        assertEquals(HERTZ, (0..3).map(::heard))
        // Packet 1 arriving behind packet 2 counts as one late packet, and no frame had to be
        // concealed.
        assertEquals(1, speech.latePackets)
        assertEquals(0, speech.concealedFrames)
    }

    @Test
    fun aLostPacketIsConcealedAndTheSpeechGoesOnToItsEnd() {
        // Packet 2 never arrives.
        send(0)
        send(1)
        play()
        play()
        send(3)
        play()
        play()
        while (play()) Unit

        // The lost packet held two frames, so two frames were concealed and one packet was counted
        // as lost.
        assertEquals(2, speech.concealedFrames)
        assertEquals(1, speech.lostPackets)
        assertEquals(HERTZ[3], heard(3), 0.0)
        // A single TALKING at the start and a single PASSIVE at the end, with no flicker during
        // the concealed gap.
        assertEquals(listOf(TalkState.TALKING, TalkState.PASSIVE), states)
        // Once ended, the speech keeps answering that it needs no more samples.
        assertFalse(speech.needSamples(FRAME))
    }

    private companion object {
        const val SESSION = 7
        const val PACKET = 2 * FRAME
        val HERTZ = listOf(400.0, 800.0, 1200.0, 1600.0)
    }
}
