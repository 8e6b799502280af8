package koeln.becker.nomla.mumble.diagnostics

import koeln.becker.nomla.mumble.audio.capture.CaptureFrame
import koeln.becker.nomla.mumble.audio.capture.CaptureState
import koeln.becker.nomla.mumble.audio.capture.VadMode
import koeln.becker.nomla.mumble.audio.capture.VoiceActivityDetector
import koeln.becker.nomla.mumble.audio.capture.WebRtcApmPreprocessor

/**
 * The diagnostics taps on the live send path, one instance per send session.
 *
 * Every stage is metered while the hub is active; its samples are copied into
 * [scratch] only while a recording is armed. [commit] closes the frame: it
 * counts clipping, polls the APM statistics, publishes the gate state, writes
 * the frame's row and audio into the armed recording and resets for the next
 * frame, so every measurement is this frame's.
 */
class CaptureTaps(
    private val hub: DiagnosticsHub,
    private val pushToTalk: Boolean,
    private val vad: VoiceActivityDetector?,
) {

    private var apm: WebRtcApmPreprocessor? = null
    private var apmPolling: Boolean = false
    private var detached = false

    // Details of the last raw capture read, reset at the end of every frame.
    private var rawRead = -1
    private var rawExpected = -1
    private var readNanos = -1L
    private var rawRate = 0

    /** Whether the hub is listening and this session has not been detached. */
    val isActive: Boolean get() = hub.isActive && !detached

    private var metersFresh = false

    @Volatile
    private var silenced = false

    // The send stages, denoted by their enum ordinals throughout.
    // Meters feed always; the scratch is the one per-frame copy, taken only
    // while something is actually recording.
    private val stages = SendStage.entries.toTypedArray()
    private val scratch = Array(stages.size) { ShortArray(SCRATCH_SAMPLES) }
    private val scratchLength = IntArray(stages.size)
    private val touched = BooleanArray(stages.size)
    private val filled = BooleanArray(stages.size)
    private val lastClipped = LongArray(stages.size)
    private val clippedInFrame = LongArray(stages.size)
    private val row = FloatArray(FrameColumns.NAMES.size)
    private val statistics = FloatArray(6)

    private var lastStatisticsPolls = 0
    private var newStatistics = false

    init {
        hub.live.vadPresent = vad != null
    }

    /** Attaches or detaches the canceller whose statistics are polled. */
    fun attachApm(apm: WebRtcApmPreprocessor?) {
        this.apm = apm
        hub.apm = apm
        // Cleared so the next commit treats the session as newly active and starts polling on this
        // canceller.
        apmPolling = false
        // Polling stays off until the next commit finds the session active and sets the rate.
        apm?.statisticsEveryFrames = 0
        // Only polls made after attaching count as new statistics.
        lastStatisticsPolls = apm?.statisticsPolls ?: 0
    }

    /** The session is over: publish its references away and go quiet for good. */
    fun detach() {
        detached = true
        // The hub's canceller is cleared only while it is still this session's, so a newer
        // session's canceller stays attached.
        if (hub.apm === apm) hub.apm = null
        hub.republish()
    }

    fun onCaptureState(state: CaptureState) {
        val now = state == CaptureState.Silenced
        if (state == CaptureState.Active || state == CaptureState.Silenced) {
            // Other states never touch the flag, and a repeated state raises no event.
            if (silenced == now) return
            silenced = now
            hub.event(CAPTURE_SILENCED, if (now) "1" else "0")
        }
    }

    /** One buffer off the microphone, exactly as the loop read it. */
    fun onMicRaw(frame: ShortArray, read: Int, expected: Int, sampleRate: Int, readNanos: Long) {
        if (!isActive) return
        // The raw read stamps the frame's time, so every recorded stage shares it.
        frameNanos = hub.now()
        rawRate = sampleRate
        rawRead = read
        rawExpected = expected
        this.readNanos = readNanos
        // Metering uses the clamped read count, but the copy uses the expected count capped at the
        // buffer. With read 300 and expected 480, 300 samples are metered and 480 are kept.
        tap(SendStage.MIC_RAW.ordinal, frame, read.coerceIn(0, frame.size), expected.coerceAtMost(frame.size))
    }

    fun onStage(stage: SendStage, frame: ShortArray, length: Int) {
        if (!isActive) return
        tap(stage.ordinal, frame, length, length)
    }

    /**
     * The one stage method: measure always, copy only into a recording.
     *
     * [length] samples are metered; [copyLength] of them, at most
     * [SCRATCH_SAMPLES], are kept while a recording is armed.
     */
    private fun tap(index: Int, frame: ShortArray, length: Int, copyLength: Int) {
        // The first tap after a pause resets meters and clip baselines, so the clip counts never
        // span the inactive gap.
        if (!metersFresh) resetMeters()
        hub.stageMeter(stages[index]).measure(frame, length)
        touched[index] = true
        // Meters are fed even when nothing is recording.
        if (hub.armed == null) return
        // Longer reads would overflow the scratch.
        val n = copyLength.coerceAtMost(SCRATCH_SAMPLES)
        frame.copyInto(scratch[index], 0, 0, n)
        scratchLength[index] = n
        filled[index] = true
    }

    /** One frame's decisions, meters, gate state and statistics in one row. */
    fun commit(frame: CaptureFrame, muted: Boolean) {
        // Statistics polling follows the hub's activity, checked once per frame.
        val active = isActive
        // Polling follows the edge of activity, and also the first commit after attaching, since
        // attaching clears the flag.
        if (active != apmPolling) onActivityChanged(active)
        if (!active) return

        // A frame is sent only when unmuted. Under push-to-talk the frame must also be marked
        // transmit.
        val sent = !muted && (!pushToTalk || frame.transmit)
        // The sent stage is metered but never kept as audio.
        tap(SendStage.SENT.ordinal, frame.samples, frame.length, 0)
        // A copy length of zero would still mark the stage filled while recording. Clearing the
        // flag keeps the sent stage out of the audio tracks.
        filled[SendStage.SENT.ordinal] = false

        // The order is needed: clip counts and statistics must be this frame's before record reads
        // them, and publishGate fills the gate columns that hideVoice may then blank.
        countClipped()
        pollStatistics()
        publishGate(frame)

        hub.armed?.let { record(it, frame, muted, sent) }
        // Frame state resets whether or not a recording is armed.
        endFrame()
    }

    /** Copies one encoded frame into the recording, if any. */
    fun onOpusPacket(data: ByteArray, offset: Int, length: Int, frameNumber: Long, terminator: Boolean) {
        if (!isActive) return
        val recording = hub.armed ?: return
        // Packets carry the time they arrive, not the frame's raw read time.
        recording.sent.write(data, offset, length, frameNumber, terminator, hub.now())
    }

    /** A stage's scratch copy, for tests within the module. */
    internal fun scratchOf(stage: SendStage): ShortArray = scratch[stage.ordinal]

    private var frameNanos = NO_TIME

    private fun onActivityChanged(active: Boolean) {
        // Statistics are refreshed once a second while active.
        apm?.statisticsEveryFrames = if (active) FRAMES_PER_SECOND else 0
        apmPolling = active
        if (!active) {
            // The next active tap then resets the meters, and endFrame drops any half-measured
            // frame.
            metersFresh = false
            endFrame()
        }
    }

    private fun resetMeters() {
        stages.forEach { hub.stageMeter(it).reset() }
        lastClipped.fill(0)
        metersFresh = true
    }

    private fun countClipped() {
        for (i in stages.indices) {
            // An untouched stage keeps a stale count, but its levels are written as NaN, so the
            // count is never recorded.
            if (!touched[i]) continue
            val total = hub.stageMeter(stages[i]).clippedSamples
            // The meter's total is cumulative. With a total of 12 and a previous total of 9, this
            // frame clipped 3.
            clippedInFrame[i] = total - lastClipped[i]
            lastClipped[i] = total
        }
    }

    private fun pollStatistics() {
        val canceller = apm
        // Statistics reach only the frame in which a new poll landed; every other frame writes
        // NaN.
        newStatistics = false
        if (canceller == null) return
        val polls = canceller.statisticsPolls
        if (polls == lastStatisticsPolls) return
        lastStatisticsPolls = polls
        newStatistics = canceller.copyStatistics(statistics)
    }

    private fun publishGate(frame: CaptureFrame) {
        val live = hub.live
        live.recordGate(frame.transmit)
        val probability = frame.probability ?: Float.NaN
        live.probability = probability
        val engine = vad
        row[FrameColumns.VAD] = probability
        if (engine == null) {
            // Without a detector only the probability column can hold a value.
            for (i in 1 until 8) row[FrameColumns.VAD + i] = Float.NaN
            return
        }
        // The gate's own terms, mode by mode — a column blank in one mode is
        // not measured in that mode.
        val level = engine.lastLevelDbfs
        val voice = engine.isTalking
        var floor = Float.NaN
        var speech = Float.NaN
        var threshold = Float.NaN
        var tooClose = false
        val config = engine.config
        when (config.mode) {
            VadMode.ADAPTIVE -> {
                floor = engine.floorDbfs
                speech = engine.speechDbfs
                threshold = engine.thresholdDbfs
                tooClose = engine.tooClose
            }
            // Amplitude mode has a threshold but no floor or speech estimate.
            VadMode.AMPLITUDE -> threshold = VoiceActivityDetector.scoreToDbfs(
                config.startThreshold,
            )
            VadMode.PROBABILITY -> Unit
        }
        // Holding: still talking while the level is below the threshold.
        val holding = voice && !threshold.isNaN() && level < threshold
        live.levelDbfs = level
        live.floorDbfs = floor
        live.speechDbfs = speech
        live.thresholdDbfs = threshold
        live.voice = voice
        live.holding = holding
        live.tooClose = tooClose

        row[FrameColumns.VAD + FrameColumns.VAD_LEVEL] = level
        row[FrameColumns.VAD + FrameColumns.VAD_FLOOR] = floor
        row[FrameColumns.VAD + FrameColumns.VAD_SPEECH] = speech
        row[FrameColumns.VAD + FrameColumns.VAD_THRESHOLD] = threshold
        row[FrameColumns.VAD + FrameColumns.VAD_OPEN] = flag(voice)
        row[FrameColumns.VAD + FrameColumns.VAD_HOLDING] = flag(holding)
        row[FrameColumns.VAD + FrameColumns.VAD_TOO_CLOSE] = flag(tooClose)
    }

    private fun record(recording: ArmedRecording, frame: CaptureFrame, muted: Boolean, sent: Boolean) {
        // Falls back to now when this frame had no raw read.
        val at = if (frameNanos != NO_TIME) frameNanos else hub.now()
        // A filled but unsent frame is written silent, not skipped, so the
        // stage tracks keep the same length.
        for (i in stages.indices) {
            if (!filled[i]) continue
            // The raw stage keeps the rate it was captured at.
            val rate = if (i == SendStage.MIC_RAW.ordinal) rawRate else CAPTURE_RATE
            // Silence of the same length keeps every stage track aligned in time.
            if (sent) recording.ring(stages[i]).write(scratch[i], scratchLength[i], rate, at)
            else recording.ring(stages[i]).writeSilence(scratchLength[i], rate, at)
        }
        // Columns 0-6: send decision, gate, mute, raw read, expected read,
        // read time in ms, silenced.
        row[FrameColumns.SEND_ALLOWED] = flag(sent)
        row[FrameColumns.TRANSMIT] = flag(frame.transmit)
        row[FrameColumns.MUTED] = flag(muted)
        row[FrameColumns.READ_SAMPLES] = if (rawRead >= 0) rawRead.toFloat() else Float.NaN
        row[FrameColumns.EXPECTED_SAMPLES] = if (rawExpected >= 0) rawExpected.toFloat() else Float.NaN
        // The -1 values mark a frame without a raw read. 2,500,000 ns becomes 2.5 ms.
        row[FrameColumns.READ_MS] = if (readNanos >= 0) readNanos / NANOS_PER_MS else Float.NaN
        row[FrameColumns.SILENCED] = flag(silenced)
        // A frame that was not sent reports no stage levels and no voice decisions.
        for (i in stages.indices) writeStageLevels(i, sent)
        // This runs after publishGate, so the blanks replace the gate values already written.
        if (!sent) hideVoice()

        if (newStatistics) {
            for (i in 0 until 6) row[FrameColumns.APM + i] = statistics[i]
        } else {
            for (i in 0 until 6) row[FrameColumns.APM + i] = Float.NaN
        }
        recording.frames.write(at, row)
    }

    private fun writeStageLevels(i: Int, sent: Boolean) {
        // Each stage takes three columns after the first seven: stage 0 uses 7 to 9, and stage 2
        // uses 13 to 15.
        val base = i * FrameColumns.PER_STAGE + FrameColumns.STAGES
        if (!sent || !touched[i]) {
            row[base] = Float.NaN
            row[base + 1] = Float.NaN
            row[base + 2] = Float.NaN
            return
        }
        val meter = hub.stageMeter(stages[i])
        row[base] = meter.rmsDbfs
        row[base + 1] = meter.peakDbfs
        row[base + 2] = clippedInFrame[i].toFloat()
    }

    /** Gate and voice decisions do not exist for frames that were not sent. */
    private fun hideVoice() {
        row[FrameColumns.TRANSMIT] = Float.NaN
        for (i in 0 until 8) row[FrameColumns.VAD + i] = Float.NaN
    }

    private fun endFrame() {
        touched.fill(false)
        filled.fill(false)
        frameNanos = NO_TIME
        rawRead = -1
        rawExpected = -1
        // These are the "no raw read" markers that record turns into NaN.
        readNanos = -1
    }

    private fun flag(value: Boolean): Float = if (value) 1f else 0f

    companion object {
        const val CAPTURE_SILENCED = "capture_silenced"
    }
}

private const val NANOS_PER_MS = 1_000_000f

/** One frame is 10 ms, so this many frames make a second. */
private const val FRAMES_PER_SECOND = 100

/** Sample rate of every stage after the raw one. */
private const val CAPTURE_RATE = 48_000

/** 10 ms at 48 kHz. */
private const val SCRATCH_SAMPLES = 480

/** Marks a frame without a raw read time. */
private const val NO_TIME = Long.MIN_VALUE
