/*
 * Factory.open picks an audio source through AudioSourcePolicy, sizes a buffer, builds a mono
 * PCM16 AudioRecord at the requested rate and attaches the requested platform noise suppressor and
 * gain control, then wraps all of it in this source. Callers then call start, read frames, stop,
 * and finally release. setSilenceListener watches the platform's recording configurations and
 * reports only changes in whether this record's session is silenced. release tears down the
 * callback, the effects and the record, in that order.
 */
package koeln.becker.nomla.mumble.audio.capture

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import koeln.becker.nomla.mumble.diagnostics.CaptureDescription
import koeln.becker.nomla.mumble.exception.AudioInitializationException
import koeln.becker.nomla.mumble.util.NomlaLog

private const val TAG = "AndroidAudioRecordSource"

private const val BYTES_PER_SAMPLE = 2

/** 10 ms frames per second. */
private const val FRAMES_PER_SECOND = 100

/** The record's buffer holds at least this many 10 ms frames. */
private const val MIN_BUFFER_FRAMES = 4

/**
 * Mono PCM16 microphone capture on an [AudioRecord], with the Android effects it was opened with.
 * [read] blocks until the frame is full; [stop] ends a blocked read.
 */
class AndroidAudioRecordSource private constructor(
    private val record: AudioRecord,
    private val audioSource: Int,
    private val bufferFrames: Int,
    private val effects: List<AudioEffect>,
) : PcmCaptureSource {
    override val audioSessionId: Int
        get() = record.audioSessionId

    /**
     * Read once when the object is built, so describe and callers see the rate the record actually
     * opened at, which may differ from the requested one.
     */
    override val sampleRate: Int = record.sampleRate

    private var recordingCallback: AudioManager.AudioRecordingCallback? = null

    override fun describe(): CaptureDescription =
        CaptureDescription(sampleRate, audioSource, 1, bufferFrames, effects.map { it.descriptor.name })

    override fun start() = record.startRecording()

    /**
     * Fills the buffer from index 0 and passes AudioRecord's result straight back: the count of
     * samples read, or a negative AudioRecord error code.
     */
    override fun read(buffer: ShortArray, length: Int): Int = record.read(buffer, 0, length)

    /** [listener] hears of the platform silencing this record (another app or a call took the microphone). */
    override fun setSilenceListener(listener: (Boolean) -> Unit) {
        // A second call replaces the earlier callback, so at most one is registered at a time.
        recordingCallback?.let(record::unregisterAudioRecordingCallback)
        val callback = object : AudioManager.AudioRecordingCallback() {
            // Starts as not silenced, so the first report reaches the listener only if the record
            // is already silenced.
            private var silenced = false

            override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
                // Any configuration with this record's session id that is silenced counts as
                // silenced.
                val now = configs.any { it.clientAudioSessionId == record.audioSessionId && it.isClientSilenced }
                // Repeated reports of the same state are dropped, so the listener hears only
                // transitions.
                if (now == silenced) return
                silenced = now
                listener(now)
            }
        }
        recordingCallback = callback
        // Runnable::run as the executor runs the callback on the thread that delivers it, with no
        // hop to another thread.
        record.registerAudioRecordingCallback(Runnable::run, callback)
    }

    override fun stop() {
        try {
            // An IllegalStateException from the record is logged and swallowed, so stop never
            // fails its caller.
            record.stop()
        } catch (e: IllegalStateException) {
            NomlaLog.d(TAG, "The record was not recording: $e")
        }
    }

    override fun release() {
        // The callback is unregistered and the effects released before the record whose session
        // they are bound to.
        recordingCallback?.let(record::unregisterAudioRecordingCallback)
        recordingCallback = null
        effects.forEach(AudioEffect::release)
        record.release()
    }

    /** Opens an [AndroidAudioRecordSource] on the source [AudioSourcePolicy] picks for the request. */
    class Factory : PcmCaptureSourceFactory {
        @Throws(AudioInitializationException::class)
        override fun open(request: CaptureRequest): PcmCaptureSource {
            val source = AudioSourcePolicy.resolve(
                request.audioSource,
                request.effects,
                request.echo,
                request.route,
                request.echoCancellationVoiceCallSource,
            )
            val rate = request.targetSampleRate
            val minBytes = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // getMinBufferSize returns a negative error code when the format is not supported, so
            // anything not positive ends the open here.
            if (minBytes <= 0) throw AudioInitializationException("AudioRecord does not capture mono PCM16 at $rate Hz: $minBytes")
            // At 48 000 Hz the floor is 48 000 / 100 * 2 * 4 = 3840 bytes, four 480-sample frames;
            // a larger platform minimum wins.
            val bytes = maxOf(minBytes, rate / FRAMES_PER_SECOND * BYTES_PER_SAMPLE * MIN_BUFFER_FRAMES)
            val record = try {
                AudioRecord.Builder()
                    .setAudioSource(source)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(rate)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build(),
                    )
                    .setBufferSizeInBytes(bytes)
                    .build()
            } catch (e: UnsupportedOperationException) {
                // Both build failures become AudioInitializationException, so callers handle one
                // exception type.
                throw AudioInitializationException(e)
            } catch (e: SecurityException) {
                // Without the RECORD_AUDIO permission.
                throw AudioInitializationException(e)
            }
            request.preferredDevice?.let(record::setPreferredDevice)
            // Effects that are switched off or missing on the device are dropped; only the ones
            // that remain are named by describe and released by release.
            val effects = listOfNotNull(
                if (request.effects.noiseSuppressor) enable(NoiseSuppressor.create(record.audioSessionId)) else null,
                if (request.effects.automaticGainControl) enable(AutomaticGainControl.create(record.audioSessionId)) else null,
            )
            // bytes / 2 is the buffer's length in samples, 1920 in the 48 kHz example, and
            // describe reports it as the buffer size.
            return AndroidAudioRecordSource(record, source, bytes / BYTES_PER_SAMPLE, effects)
        }

        /** The effect switched on, or null when the device has none. */
        private fun enable(effect: AudioEffect?): AudioEffect? = effect?.apply { enabled = true }
    }
}
