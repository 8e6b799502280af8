package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.audio.capture.EchoCancellationMode
import koeln.becker.nomla.mumble.audio.capture.PcmCaptureSourceFactory
import koeln.becker.nomla.mumble.exception.AudioInitializationException
import koeln.becker.nomla.mumble.util.NomlaLog

// 10 ms frames at 48 kHz.
private const val DEFAULT_LISTEN_FRAMES = 600
private const val DEFAULT_READING_INTERVAL_FRAMES = 5
private const val ECHO_TAIL_FRAMES = 50
/**
 * 480 samples is 10 ms at 48 kHz, so 600 listen frames last six seconds.
 */
private const val FRAME = 480
private const val FRAMES_PER_SECOND = 100
private const val JOIN_TIMEOUT_MS = 500L
private const val LISTEN_SETTLE_FRAMES = 100
private const val MIN_COUNTED_FRAMES = 50
private const val PLAYBACK_THREAD = "nomla-self-test-playback"
private const val PERCENT = 100
private const val TAG = "DoubleTalkSelfTest"
private const val VOICED_RANGE_DB = 40f

/**
 * The double-talk self test. The reference [voice] (48 kHz mono PCM16) plays in a loop on the voice
 * stream while the microphone runs through the capture chain and the voice detector of [config]
 * ([CapturePreview]); what plays is the echo canceller's far-end reference.
 *
 * [SelfTestPhase.LISTEN] lasts [DEFAULT_LISTEN_FRAMES] capture frames, while the user keeps quiet:
 * after the first [LISTEN_SETTLE_FRAMES] it counts how many frames of voiced playback the detector
 * opened on (it heard the echo) and how many of the rest it opened on (false opens); the
 * [ECHO_TAIL_FRAMES] after voiced playback belong to neither. A playback frame is voiced within
 * [VOICED_RANGE_DB] of the clip's loudest frame. [SelfTestPhase.TALK] follows until [stop]: the user
 * talks over the playback, and the level of the frames the detector kept is measured. Every
 * [CapturePreview] reading goes to [onReading] as a [SelfTestReading], on the capture thread.
 * A test runs once: [start], then [stop].
 */
class DoubleTalkSelfTest(
    private val voice: ShortArray,
    capture: PcmCaptureSourceFactory,
    private val playback: PcmPlaybackSinkFactory,
    private val config: AudioConfig,
    private val onReading: (SelfTestReading) -> Unit,
) {
    /** Whether each whole 10 ms frame of [voice] is voiced. */
    private val voiced: BooleanArray = FloatArray(voice.size / FRAME) { frame ->
        PcmLevel.dbfs(PcmLevel.meanSquare(voice, FRAME, frame * FRAME))
    }.let { levels ->
        val peak = levels.max()
        BooleanArray(levels.size) { levels[it] >= peak - VOICED_RANGE_DB }
    }

    private val preview = CapturePreview(capture, config, ::count, ::report)
    private val player = AudioWorker(PLAYBACK_THREAD)

    /** The speaker, from [start] to [stop]. */
    private var sink: PcmPlaybackSink? = null

    /** Whether the frame playing now is voiced; written by the playback thread. */
    @Volatile
    private var voicePlaying = false

    // The capture thread's counts.
    private var frames = 0
    private var sinceVoice = 0
    private var voicedFrames = 0
    private var heardFrames = 0
    private var quietFrames = 0
    private var falseOpenFrames = 0
    private var keptFrames = 0
    private var keptMeanSquare = 0.0

    /** Whether the microphone path runs an echo canceller. */
    val echoCancelled: Boolean
        get() = config.echoCancellation != EchoCancellationMode.NONE

    /** Opens the microphone and the speaker and starts the test. */
    @Throws(AudioInitializationException::class)
    fun start() {
        val sink = playback.open(config.playbackStream, FRAME * FRAMES_PER_SECOND)
        try {
            preview.start()
        } catch (e: AudioInitializationException) {
            sink.shutdown()
            throw e
        }
        this.sink = sink
        sink.play()
        player.start { keepRunning -> play(sink, keepRunning) }
    }

    /** Stops the test; the speaker is freed once the playback thread has ended. Safe to repeat. */
    fun stop() {
        val sink = sink ?: return
        this.sink = null
        // A pause ends a blocked write; the playback stops before the chain it feeds is freed.
        player.stop(JOIN_TIMEOUT_MS) { sink.pause() }
        preview.stop()
        releaseAfter(listOf(player)) { sink.shutdown() }
    }

    /** Sets how far RNNoise may lower the signal, in dB, when the chain runs it. */
    fun setAttenuationLimitDb(limitDb: Float) {
        preview.chain?.rnnoise?.attenuationLimitDb = limitDb
    }

    /** The playback thread: the clip in a loop, each frame also to the echo canceller. */
    private fun play(sink: PcmPlaybackSink, keepRunning: () -> Boolean) {
        val farEnd = preview.chain?.farEndSink
        val pcm = ShortArray(FRAME)
        var frame = 0
        while (keepRunning()) {
            voice.copyInto(pcm, 0, frame * FRAME, frame * FRAME + FRAME)
            farEnd?.analyzeReverseStream(pcm)
            voicePlaying = voiced[frame]
            if (sink.write(pcm, FRAME) <= 0) break
            frame = (frame + 1) % voiced.size
        }
    }

    /** Counts the capture frame [pcm] the detector did or did not [open] on. */
    private fun count(pcm: ShortArray, open: Boolean) {
        val frame = frames++
        if (frame >= DEFAULT_LISTEN_FRAMES) {
            if (open) {
                keptFrames++
                keptMeanSquare += PcmLevel.meanSquare(pcm, FRAME)
            }
            return
        }
        val playing = voicePlaying
        sinceVoice = if (playing) 0 else sinceVoice + 1
        if (frame >= LISTEN_SETTLE_FRAMES) {
            if (playing) {
                voicedFrames++
                if (open) heardFrames++
            } else if (sinceVoice > ECHO_TAIL_FRAMES) {
                quietFrames++
                if (open) falseOpenFrames++
            }
        }
        if (frame == DEFAULT_LISTEN_FRAMES - 1) {
            NomlaLog.d(TAG, "Heard ${percent(heardFrames, voicedFrames)}% of the voiced playback, opened on ${percent(falseOpenFrames, quietFrames)}% of the rest")
        }
    }

    private fun report(meter: MeterReading) {
        onReading(
            SelfTestReading(
                meter,
                if (frames <= DEFAULT_LISTEN_FRAMES) SelfTestPhase.LISTEN else SelfTestPhase.TALK,
                voicePlaying,
                percent(heardFrames, voicedFrames),
                percent(falseOpenFrames, quietFrames),
                if (keptFrames == 0) null else PcmLevel.dbfs(keptMeanSquare / keptFrames),
            ),
        )
    }

    /** [count] of [of] frames in whole percent; null while fewer than [MIN_COUNTED_FRAMES] were counted. */
    private fun percent(count: Int, of: Int): Int? = if (of < MIN_COUNTED_FRAMES) null else count * PERCENT / of
}
