package koeln.becker.nomla.mumble.diagnostics

import java.util.concurrent.atomic.AtomicBoolean

import koeln.becker.nomla.mumble.audio.TransmitHold
import koeln.becker.nomla.mumble.audio.capture.NanoClock
import koeln.becker.nomla.mumble.audio.capture.WebRtcApmPreprocessor

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the live [SendStage] meters, the playback and capture readings, the
 * armed recording, the network reading and the pipeline description, and
 * assembles them into a [snapshot].
 *
 * The lock protects control-flow state (meter holders, the armed handle, the
 * pipeline description).
 *
 * [isActive] is true while any meter claim is held or a recording is armed.
 */
class DiagnosticsHub internal constructor(
    private val clock: NanoClock = NanoClock(System::nanoTime),
    private val allocate: (seconds: Int, startedNanos: Long) -> ArmedRecording =
        ::ArmedRecording,
) {
    /**
     * Written only inside updateActive under the lock, so isActive can be read from any thread
     * without taking the lock.
     */
    @Volatile private var activeNow: Boolean = false

    val isActive: Boolean
        get() = activeNow

    @Volatile var apm: WebRtcApmPreprocessor? = null

    /** Latest network reading. */
    @Volatile var network: NetworkReading? = null

    @Volatile private var pipeline: PipelineDescription? = null
    @Volatile internal var armed: ArmedRecording? = null
        private set

    private val lock = Any()
    private var meterHolders = 0
    private val activeFlow = MutableStateFlow(false)

    /** True while any [meter] claim is held or a recording is armed. */
    val active: StateFlow<Boolean> = activeFlow.asStateFlow()

    private val meters: Array<LevelMeter> = Array(SendStage.entries.size) { LevelMeter() }

    /**
     * The meter array is sized from SendStage.entries, so every stage's ordinal is a valid index.
     */
    internal fun stageMeter(stage: SendStage): LevelMeter = meters[stage.ordinal]

    internal val live: LiveCapture = LiveCapture()
    internal val playback: LivePlayback = LivePlayback()
    val transmitHold: TransmitHold = TransmitHold()

    fun now(): Long = clock.nanoTime()

    /**
     * Claims the meters until the returned handle is closed. An armed
     * recording keeps the meters active too.
     */
    fun meter(): AutoCloseable {
        synchronized(lock) {
            meterHolders++
            updateActive()
        }
        val closed = AtomicBoolean(false)
        return AutoCloseable {
            // Closing again is a no-op, so a double close cannot decrement meterHolders twice and
            // release another holder's claim.
            if (closed.compareAndSet(false, true)) {
                synchronized(lock) {
                    meterHolders--
                    updateActive()
                }
            }
        }
    }

    fun arm(seconds: Int) {
        // Allocation happens outside the lock; the current pipeline description
        // is handed to the new recording under it.
        val recording = allocate(seconds, clock.nanoTime())
        // pipeline is read and armed is set under the same lock that onPipelineBuilt holds, so
        // each description reaches the new recording exactly once, here or there.
        synchronized(lock) {
            pipeline?.let { recording.addPipeline(it) }
            armed = recording
            updateActive()
        }
    }

    /** Ends the armed recording and returns it, or null if none was armed. */
    internal fun disarm(): ArmedRecording? {
        synchronized(lock) {
            val recording = armed
            armed = null
            updateActive()
            return recording
        }
    }

    /** Appends an event to the armed recording's log, if one is armed. */
    fun event(
        name: String,
        value: String = "",
    ) {
        // Reads armed without the lock and does nothing when no recording is armed.
        armed?.events?.add(clock.nanoTime(), name, value)
    }

    /**
     * Reports a (re)built pipeline. An armed recording receives the description
     * and a [PIPELINE_REBUILT] event.
     */
    fun onPipelineBuilt(description: PipelineDescription) {
        synchronized(lock) {
            pipeline = description
            val recording = armed
            if (recording != null) {
                recording.addPipeline(description)
                recording.events.add(clock.nanoTime(), PIPELINE_REBUILT, "")
            }
        }
    }

    /** Assembles the current readings. */
    fun snapshot(): DiagnosticsSnapshot {
        // With no pipeline reported, no stage counts as present and every delta is null.
        val description = pipeline
        val present = description?.stagesPresent ?: emptySet()
        var upstreamRms: Float? = null
        val stages =
            SendStage.entries.map { stage ->
                val meter = meters[stage.ordinal]
                val isPresent = stage in present
                val rms = meter.rmsDbfs
                // Previous stage in pipeline order — stages not present are skipped.
                val delta = if (isPresent && upstreamRms != null) rms - upstreamRms else null
                if (isPresent) upstreamRms = rms
                StageReading(
                    stage = stage,
                    active = isPresent,
                    rmsDbfs = rms,
                    peakDbfs = meter.peakDbfs,
                    peakHoldDbfs = meter.peakHoldDbfs,
                    clippedSamples = meter.clippedSamples,
                    changeDb = delta,
                )
            }
        val apmProcessor = apm
        return DiagnosticsSnapshot(
            stages = stages,
            gateHistory = live.gateHistory(),
            gate = live.gate(),
            echo = apmProcessor?.let { echoReading(it, present, meters) },
            playback = playback.reading(),
            speakers = playback.speakers(clock.nanoTime(), armed),
            network = network,
            capture = pipeline?.capture,
        )
    }

    /** Recomputes and republishes [active]. */
    fun republish() {
        synchronized(lock) { updateActive() }
    }

    private fun updateActive() {
        // Active while at least one meter claim is open or a recording is armed, whichever ends
        // last.
        val now = meterHolders > 0 || armed != null
        activeNow = now
        activeFlow.value = now
    }

    companion object {
        const val PIPELINE_REBUILT = "pipeline_rebuilt"

        // Indices into the APM statistics array.
        const val ERL = 0
        const val ERLE = 1
        const val DIVERGENT = 2
        const val DELAY_MEDIAN = 3
        const val DELAY_STD = 4
        const val DELAY = 5
    }
}

private const val CAPTURE_RATE = 48_000
private const val FRAME_SAMPLES = 480
/**
 * 48000 / 480 = 100 frames per second, which is 10 ms per frame.
 */
private const val FRAMES_PER_SECOND = CAPTURE_RATE / FRAME_SAMPLES
private const val LIVE_SPEAKER_IDLE_NANOS = 1_000_000_000L
private const val MS_PER_SECOND = 1_000L
private const val NANOS_PER_MS = 1_000_000.0
private const val NANOS_PER_SECOND = 1_000_000_000L
private const val NO_SESSION = -1
private const val UNTRACKED_CAPACITY = 64

/**
 * Reads the APM's statistics, together with the level change across the APM
 * stage (APM output minus its input stage) when that stage is present.
 */
internal fun echoReading(
    processor: WebRtcApmPreprocessor,
    present: Set<SendStage>,
    meters: Array<LevelMeter>,
): EchoReading? {
    // There is one slot for each statistics index, ERL through DELAY, defined in DiagnosticsHub.
    val stats = FloatArray(6)
    // When no statistics are copied, the whole echo reading is null rather than filled with zeros.
    if (!processor.copyStatistics(stats)) return null
    val erl = stats[DiagnosticsHub.ERL]
    val erle = stats[DiagnosticsHub.ERLE]
    val divergent = stats[DiagnosticsHub.DIVERGENT]
    val delayMedianMs = stats[DiagnosticsHub.DELAY_MEDIAN]
    val delayStdMs = stats[DiagnosticsHub.DELAY_STD]
    val delayMs = stats[DiagnosticsHub.DELAY]
    // The APM's input is the resampled signal when resampling is present, the raw mic otherwise.
    val input =
        if (SendStage.RESAMPLED in present) {
            SendStage.RESAMPLED
        } else {
            SendStage.MIC_RAW
        }
    val apmChangeDb: Float? =
        if (SendStage.APM in present) {
            // This is a difference of dBFS levels. With the APM output at -26 and its input at
            // -20, the result is -6, meaning the APM lowered the level by 6 dB.
            meters[SendStage.APM.ordinal].rmsDbfs - meters[input.ordinal].rmsDbfs
        } else {
            null
        }
    return EchoReading(
        erl,
        erle,
        divergent,
        delayMedianMs,
        delayStdMs,
        delayMs,
        apmChangeDb,
    )
}
