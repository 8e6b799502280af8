package koeln.becker.nomla.mumble.audio

import android.media.MediaRecorder
import android.os.Process
import koeln.becker.nomla.mumble.audio.capture.CaptureChain
import koeln.becker.nomla.mumble.audio.capture.CapturePreprocessorFactory
import koeln.becker.nomla.mumble.audio.capture.CaptureRequest
import koeln.becker.nomla.mumble.audio.capture.PcmCaptureSource
import koeln.becker.nomla.mumble.audio.capture.PcmCaptureSourceFactory
import koeln.becker.nomla.mumble.audio.capture.VadConfig
import koeln.becker.nomla.mumble.audio.capture.VadMode
import koeln.becker.nomla.mumble.audio.capture.VoiceActivityDetector
import koeln.becker.nomla.mumble.exception.AudioInitializationException
import koeln.becker.nomla.mumble.util.NomlaLog
import koeln.becker.nomla.mumble.util.NomlaLogger

private const val DEFAULT_READING_INTERVAL_FRAMES = 5
private const val FRAMES_PER_SECOND = 100
private const val JOIN_TIMEOUT_MS = 500L
private const val TAG = "CapturePreview"
private const val THREAD_NAME = "nomla-capture-preview"

/** The preview captures at the rate the capture chain runs at, so nothing is resampled. */
private const val SAMPLE_RATE = 48_000

/**
 * Maps the detector's live state to a [MeterReading] for the given config: the noise floor, speech
 * level and too-close flag are reported only in [VadMode.ADAPTIVE]; in [VadMode.AMPLITUDE] the
 * threshold is the configured start threshold; in [VadMode.PROBABILITY] no threshold is reported.
 */
fun VoiceActivityDetector.meterReading(vadConfig: VadConfig): MeterReading {
    // Read once so the reported level and the too-quiet check use the same value.
    val level = lastLevelDbfs
    val talking = isTalking
    return when (vadConfig.mode) {
        // With no threshold, too quiet is always false.
        VadMode.PROBABILITY -> MeterReading(level, null, null, null, talking, false, false)
        VadMode.AMPLITUDE -> {
            // The start threshold is a score, so it is converted to dBFS to be compared with the
            // level.
            val threshold = VoiceActivityDetector.scoreToDbfs(vadConfig.startThreshold)
            // Too quiet is flagged only while talking, so silence below the threshold never counts
            // as too quiet.
            MeterReading(level, null, null, threshold, talking, talking && level < threshold, false)
        }
        VadMode.ADAPTIVE -> {
            val threshold = thresholdDbfs
            MeterReading(
                levelDbfs = level,
                floorDbfs = floorDbfs,
                speechDbfs = speechDbfs,
                thresholdDbfs = threshold,
                voice = talking,
                holding = talking && level < threshold,
                tooClose = tooClose,
            )
        }
    }
}

/**
 * The microphone through the capture chain and the voice detector of [config], as a call would run
 * it but without a connection: capture runs on its own thread in 10 ms frames at 48 kHz, each
 * processed frame goes to [onFrame] with the detector's verdict, and every
 * [DEFAULT_READING_INTERVAL_FRAMES] frames the detector's state goes to [onReading]. Both are
 * called on the capture thread. A preview runs once: [start], then [stop].
 */
class CapturePreview(
    private val capture: PcmCaptureSourceFactory,
    private val config: AudioConfig,
    private val onFrame: (pcm: ShortArray, voice: Boolean) -> Unit,
    private val onReading: (MeterReading) -> Unit,
) {
    private val detector = VoiceActivityDetector(config.settings.vad)
    private val worker = AudioWorker(THREAD_NAME, Process.THREAD_PRIORITY_URGENT_AUDIO)

    // Opened by start(); the capture thread owns them until they are released after it.
    private var source: PcmCaptureSource? = null

    /** The chain the frames run through; null until [start]. */
    var chain: CaptureChain? = null
        private set

    /** Opens the microphone and starts the capture thread. */
    @Throws(AudioInitializationException::class)
    fun start() {
        val settings = config.settings
        val source = capture.open(
            CaptureRequest(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                settings.androidEffects,
                config.echoCancellation,
                null,
                config.route,
                settings.echoCancellationVoiceCallSource,
            ),
        )
        this.source = source
        chain = CapturePreprocessorFactory.build(
            config.echoCancellation,
            settings.noiseSuppression,
            settings.speexNoiseSuppressDb,
            settings.rnnoiseAttenuationLimitDb,
            null,
            logger,
        )
        try {
            source.start()
        } catch (e: IllegalStateException) {
            // The platform refused to start the record.
            stop()
            throw AudioInitializationException(e)
        }
        worker.start(::run)
    }

    /** Stops the capture; the microphone and the chain are freed once the capture thread has ended. */
    fun stop() {
        val source = source
        worker.stop(JOIN_TIMEOUT_MS) { source?.stop() }
        releaseAfter(listOf(worker)) {
            source?.release()
            chain?.preprocessor?.release()
        }
    }

    private fun run(keepRunning: () -> Boolean) {
        val source = checkNotNull(source)
        val preprocessor = checkNotNull(chain).preprocessor
        val pcm = ShortArray(SAMPLE_RATE / FRAMES_PER_SECOND)
        var frames = 0
        while (keepRunning()) {
            val read = source.read(pcm, pcm.size)
            if (read < 0) {
                NomlaLog.e(TAG, "The microphone failed with error $read")
                break
            }
            // A blocking read ends short only when the capture is stopped.
            if (read < pcm.size) continue
            val voice = detector.isVoice(pcm, pcm.size, preprocessor.process(pcm))
            onFrame(pcm, voice)
            if (++frames % DEFAULT_READING_INTERVAL_FRAMES == 0) onReading(detector.meterReading(config.settings.vad))
        }
    }
}

/** A preview has no session to tell: what the capture chain reports goes to the process log. */
private val logger = object : NomlaLogger {
    override fun logInfo(message: String) = NomlaLog.d(TAG, message)

    override fun logWarning(message: String) = NomlaLog.w(TAG, message)

    override fun logError(message: String) = NomlaLog.e(TAG, message)
}
