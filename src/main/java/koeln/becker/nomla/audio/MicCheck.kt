package koeln.becker.nomla.audio

import android.content.Context
import android.media.AudioManager
import koeln.becker.nomla.mumble.audio.AudioConfig
import koeln.becker.nomla.mumble.audio.AudioSettings
import koeln.becker.nomla.mumble.audio.CapturePreview
import koeln.becker.nomla.mumble.audio.MeterReading
import koeln.becker.nomla.mumble.audio.PcmPlaybackSink
import koeln.becker.nomla.mumble.audio.PcmPlaybackSinkFactory
import koeln.becker.nomla.mumble.audio.capture.PcmCaptureSourceFactory
import koeln.becker.nomla.mumble.audio.routing.AudioDeviceCategory
import koeln.becker.nomla.mumble.exception.AudioInitializationException

/** The rate [CapturePreview] delivers its frames at. */
private const val SAMPLE_RATE = 48_000

/**
 * The microphone check of the settings and the audio panel: the microphone runs through the capture
 * chain and the voice detector as a call would run them ([CapturePreview]), each [MeterReading] goes
 * to [onReading] on the capture thread, and what the chain hears is played back on the voice stream.
 * Started and stopped on the main thread, as often as wanted.
 */
class MicCheck(
    private val context: Context,
    private val capture: PcmCaptureSourceFactory,
    private val playback: PcmPlaybackSinkFactory,
    private val onReading: (MeterReading) -> Unit,
) {
    private var preview: CapturePreview? = null
    private var sink: PcmPlaybackSink? = null

    /** Starts the check with the user's audio [settings]. */
    @Throws(AudioInitializationException::class)
    fun start(settings: AudioSettings) {
        val config = audioConfig(context, settings)
        val sink = playback.open(config.playbackStream, SAMPLE_RATE)
        val preview = CapturePreview(capture, config, { pcm, _ -> sink.write(pcm, pcm.size) }, onReading)
        sink.play()
        try {
            preview.start()
        } catch (e: AudioInitializationException) {
            sink.shutdown()
            throw e
        }
        this.preview = preview
        this.sink = sink
    }

    /** Stops the check. Safe to repeat. */
    fun stop() {
        preview?.stop()
        sink?.shutdown()
        preview = null
        sink = null
    }
}

/** [settings] on the platform's communication device, as a call would run them. */
internal fun audioConfig(context: Context, settings: AudioSettings): AudioConfig =
    AudioConfig.of(
        settings,
        context.getSystemService(AudioManager::class.java).communicationDevice?.let { AudioDeviceCategory.of(it.type) },
    )
