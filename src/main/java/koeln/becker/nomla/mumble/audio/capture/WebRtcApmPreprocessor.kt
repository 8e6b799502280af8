package koeln.becker.nomla.mumble.audio.capture

import koeln.becker.nomla.mumble.audio.native_.NativeHandle
import koeln.becker.nomla.mumble.audio.native_.WebRtcApmApi
import koeln.becker.nomla.mumble.audio.native_.WebRtcApmNative
import koeln.becker.nomla.mumble.exception.NativeAudioException

/**
 * The WebRTC audio processing stage: echo cancellation against the far-end frames it is fed as a
 * [FarEndSink], automatic gain control and a high-pass filter, on 10 ms frames at [sampleRate].
 *
 * Capture frames arrive on the capture thread, far-end frames on the playback thread and
 * [copyStatistics] calls from the UI, so every native call is made under one lock.
 */
class WebRtcApmPreprocessor @Throws(NativeAudioException::class) constructor(
    sampleRate: Int = SAMPLE_RATE,
    private val api: WebRtcApmApi = WebRtcApmNative,
) : CapturePreprocessor, FarEndSink {
    private val lock = Any()

    private val handle = NativeHandle(
        create = { api.create(sampleRate, true, false, 0, true, true, null) },
        destroy = api::destroy,
    )

    init {
        if (handle.value == 0L) throw NativeAudioException("WebRTC audio processing could not be created at $sampleRate Hz")
    }

    /** Samples per frame, capture and far end alike. */
    val frameSize: Int = api.frameSize(handle.value)

    /** Poll the statistics every this many capture frames; 0 never polls. */
    @Volatile
    var statisticsEveryFrames: Int = 0

    /** How many statistics polls have been made. */
    @Volatile
    var statisticsPolls: Int = 0
        private set

    private var framesSincePoll = 0
    private val statistics = FloatArray(WebRtcApmApi.STATISTICS_COUNT)
    private var hasStatistics = false

    /** Processes the frame in place; without a denoise stage it has no voice probability. */
    override fun process(frame: ShortArray): Float? = synchronized(lock) {
        val state = handle.value
        api.processCapture(state, frame)
        val every = statisticsEveryFrames
        if (every > 0 && ++framesSincePoll >= every) {
            framesSincePoll = 0
            hasStatistics = api.getStatistics(state, statistics) > 0
            statisticsPolls++
        }
        null
    }

    override fun analyzeReverseStream(frame: ShortArray) {
        synchronized(lock) { api.processRender(handle.value, frame) }
    }

    /**
     * Copies the last polled statistics (ERL, ERLE, divergent fraction, delay median, delay
     * deviation, delay; [koeln.becker.nomla.mumble.diagnostics.DiagnosticsHub.ERL] on) into [out];
     * false while there are none.
     */
    fun copyStatistics(out: FloatArray): Boolean = synchronized(lock) {
        if (!hasStatistics) return false
        statistics.copyInto(out, 0, 0, minOf(out.size, statistics.size))
        true
    }

    override fun release() {
        synchronized(lock) { handle.close() }
    }

    private companion object {
        const val SAMPLE_RATE = 48_000
    }
}
