package koeln.becker.nomla.mumble.audio

import kotlin.math.roundToInt
import koeln.becker.nomla.mumble.audio.native_.OpusDecoderNative
import koeln.becker.nomla.mumble.exception.NativeAudioException
import koeln.becker.nomla.mumble.model.TalkState
import koeln.becker.nomla.mumble.net.VoicePacket

/** Voice is decoded and mixed at 48 kHz. */
private const val SAMPLE_RATE = 48_000

/** 10 ms at 48 kHz: the jitter buffer's step, a frame number's length and the concealment unit. */
private const val FRAME_SIZE = 480

/** The most one Opus packet decodes to: 120 ms. */
private const val MAX_PACKET_SAMPLES = 5760

/** Room for any Opus payload the voice packet formats can carry. */
private const val MAX_PACKET_BYTES = 8192

/** The jitter buffer's margin for late packets, in samples. */
private const val JITTER_MARGIN = FRAME_SIZE

/** Frames in a row without a packet after which the speech has ended: 100 ms. */
private const val MAX_MISSES = 10

/** At the start of a speech, frames of silence at most while the buffer fills to its usual level. */
private const val MAX_PREFILL_MISSES = 20

/** Per packet, how much of its height the running average of buffered packets keeps. */
private const val AVERAGE_DECAY = 0.99f

/** User data of a buffered packet: its terminator flag in bit 0, its target above. */
private const val TERMINATOR_BIT = 1
private const val TARGET_SHIFT = 1

/** Voice-packet targets: normal talking, a shout to channels, and the loopback. */
private const val TARGET_NORMAL = 0
private const val TARGET_SHOUT = 1
private const val TARGET_LOOPBACK = 31

/**
 * One remote talker's current speech: its packets go through a Speex jitter buffer into an Opus
 * decoder, gaps are concealed, and [needSamples] leaves the next samples, scaled by the listener's
 * gain for the talker, at the start of [samples] for the mixer.
 *
 * [addFrameToBuffer] is called on the receiving thread and may come after [close]; everything
 * else runs on the playback thread. The running average of buffered packets lives in
 * [averageAvailable], which outlasts this speech, so the talker's next speech starts with the
 * buffering this one needed.
 */
internal class AudioOutputSpeech @Throws(NativeAudioException::class) constructor(
    val session: Int,
    requestedSamples: Int,
    private val listener: Listener,
    private val averageAvailable: FloatArray,
) : AudioMixerSource<FloatArray> {

    /** Guards the jitter buffer and [closed] between the receiving and the playback thread. */
    private val lock = Any()
    private var closed = false

    private val decoder = OpusDecoder(SAMPLE_RATE, 1)
    private val jitter = try {
        SpeexJitterBuffer(FRAME_SIZE).also { it.setMargin(JITTER_MARGIN) }
    } catch (e: NativeAudioException) {
        decoder.close()
        throw e
    }

    override var samples: FloatArray = FloatArray(requestedSamples + MAX_PACKET_SAMPLES)
        private set

    /** How many samples the last [needSamples] asked for. */
    override var numSamples: Int = 0
        private set

    /** Decoded samples in [samples], of which the first [consumed] were handed to the last mix. */
    private var filled = 0
    private var consumed = 0

    private val packet = ByteArray(MAX_PACKET_BYTES)
    private val decoded = FloatArray(MAX_PACKET_SAMPLES)
    private var missCount = 0
    private var lastAlive = true
    private var talkState = TalkState.PASSIVE

    /** The frame number the next packet should start at; guarded by [lock]. */
    private var expectedFrame = -1L

    /** Packets waiting in the jitter buffer at the last fetch. */
    @Volatile
    var lastAvailablePackets: Int = 0
        private set

    /** Frames made up by packet loss concealment. */
    @Volatile
    var concealedFrames: Int = 0
        private set

    /** Packets that were not Opus or that Opus could not decode. */
    @Volatile
    var decodeErrors: Int = 0
        private set

    /** Packets missing from the frame numbers, counted when a later packet arrived. */
    @Volatile
    var lostPackets: Int = 0
        private set

    /** Packets that arrived behind a later one. */
    @Volatile
    var latePackets: Int = 0
        private set

    /** Buffers one voice packet of this talker; ignored after [close]. */
    fun addFrameToBuffer(packet: VoicePacket) {
        val data = packet.data
        // A bare terminator carries no audio: the speech ends when its packets run out.
        if (data.isEmpty()) return
        val frames = OpusDecoderNative.packetGetNbFrames(data, data.size)
        val span = if (frames > 0) frames * OpusDecoderNative.packetGetSamplesPerFrame(data, SAMPLE_RATE) else 0
        if (span <= 0) {
            decodeErrors++
            return
        }
        val spanFrames = maxOf(1, span / FRAME_SIZE)
        val flags = (packet.target shl TARGET_SHIFT) or (if (packet.isTerminator) TERMINATOR_BIT else 0)
        synchronized(lock) {
            if (closed) return
            val expected = expectedFrame
            if (expected >= 0 && packet.frameNumber > expected) {
                lostPackets += ((packet.frameNumber - expected + spanFrames - 1) / spanFrames).toInt()
            } else if (expected >= 0 && packet.frameNumber < expected) {
                latePackets++
            }
            expectedFrame = maxOf(expected, packet.frameNumber + spanFrames)
            // Timestamps wrap like Speex's own 32-bit ones.
            jitter.put(data, (packet.frameNumber * FRAME_SIZE).toInt(), span, packet.frameNumber.toInt(), flags)
        }
    }

    /**
     * Leaves the next [count] samples at the start of [samples]. Returns false once the speech
     * has ended and all of it was played: nothing of it is to be mixed any more.
     */
    fun needSamples(count: Int): Boolean {
        // The samples the last mix took are dropped; the rest moves to the front.
        if (consumed > 0) {
            samples.copyInto(samples, 0, consumed, filled)
            filled -= consumed
            consumed = 0
        }
        numSamples = count
        if (filled >= count) {
            consumed = count
            return true
        }
        if (!lastAlive) return false
        if (samples.size < count + MAX_PACKET_SAMPLES) samples = samples.copyOf(count + MAX_PACKET_SAMPLES)

        var nextAlive = true
        while (filled < count && nextAlive) {
            var length = FRAME_SIZE
            val fetched = fetch()
            when (fetched) {
                Fetch.WAIT -> decoded.fill(0f, 0, FRAME_SIZE)
                Fetch.PACKET -> {
                    val flags = jitter.userData
                    length = decodePacket(jitter.length)
                    report(talkStateOf(flags shr TARGET_SHIFT))
                    if (flags and TERMINATOR_BIT != 0) nextAlive = false
                }
                Fetch.MISSING -> {
                    if (missCount > MAX_MISSES) nextAlive = false
                    length = conceal()
                }
            }
            // One tick per frame played moves the buffer past it.
            if (fetched != Fetch.WAIT) synchronized(lock) { repeat(length / FRAME_SIZE) { jitter.tick() } }
            val gain = listener.gainOf(session)
            for (i in 0 until length) samples[filled + i] = decoded[i] * gain
            filled += length
        }
        if (!nextAlive) {
            // The speech ended short of the mix: the rest of it is silence.
            if (filled < count) samples.fill(0f, filled, count)
            filled = maxOf(filled, count)
            report(TalkState.PASSIVE)
        }
        lastAlive = nextAlive
        consumed = count
        return true
    }

    /** Ends the speech and frees its decoder and jitter buffer. */
    fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            jitter.close()
        }
        decoder.close()
        report(TalkState.PASSIVE)
    }

    /**
     * Takes the packet due for the next frame out of the jitter buffer. At the start of a speech
     * it may [Fetch.WAIT] instead, until as many packets are buffered as the talker's earlier
     * speech needed.
     */
    private fun fetch(): Fetch = synchronized(lock) {
        val available = jitter.availableCount
        lastAvailablePackets = available
        if (jitter.pointerTimestamp == 0 && available < averageAvailable[0].roundToInt() &&
            ++missCount < MAX_PREFILL_MISSES
        ) {
            return Fetch.WAIT
        }
        if (!jitter.get(packet, FRAME_SIZE)) {
            jitter.updateDelay()
            missCount++
            return Fetch.MISSING
        }
        missCount = 0
        val average = averageAvailable[0]
        averageAvailable[0] = if (available >= average) available.toFloat() else average * AVERAGE_DECAY
        Fetch.PACKET
    }

    private fun decodePacket(length: Int): Int = try {
        decoder.decodeFloat(packet, 0, length, decoded, MAX_PACKET_SAMPLES)
    } catch (e: NativeAudioException) {
        decodeErrors++
        decoded.fill(0f, 0, FRAME_SIZE)
        FRAME_SIZE
    }

    /** One frame made up by Opus from what it decoded before. */
    private fun conceal(): Int {
        try {
            decoder.decodeFloat(null, 0, 0, decoded, FRAME_SIZE)
            concealedFrames++
        } catch (e: NativeAudioException) {
            decodeErrors++
            decoded.fill(0f, 0, FRAME_SIZE)
        }
        return FRAME_SIZE
    }

    private fun report(state: TalkState) {
        if (state == talkState) return
        talkState = state
        listener.onTalkStateUpdated(session, state)
    }

    private fun talkStateOf(target: Int): TalkState = when (target) {
        TARGET_NORMAL, TARGET_LOOPBACK -> TalkState.TALKING
        TARGET_SHOUT -> TalkState.SHOUTING
        else -> TalkState.WHISPERING
    }

    private enum class Fetch { WAIT, PACKET, MISSING }

    /** Where a speech reports to, and how loud it is played. */
    interface Listener {
        fun onTalkStateUpdated(session: Int, state: TalkState)

        /** The playback gain of [session]; 1 plays it as received. */
        fun gainOf(session: Int): Float
    }
}
