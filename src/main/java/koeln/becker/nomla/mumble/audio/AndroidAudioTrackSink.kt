package koeln.becker.nomla.mumble.audio

import android.media.AudioFormat
import android.media.AudioTrack
import koeln.becker.nomla.mumble.exception.AudioInitializationException

private const val BYTES_PER_SAMPLE = 2

/** 10 ms frames per second. */
private const val FRAMES_PER_SECOND = 100

/** The track's buffer holds at least this many 10 ms frames. */
private const val MIN_BUFFER_FRAMES = 4

/**
 * A [PcmPlaybackSink] on a streaming mono PCM16 [AudioTrack]. [write] blocks until the samples
 * are queued; [pause] ends a blocked write.
 */
class AndroidAudioTrackSink private constructor(private val track: AudioTrack) : PcmPlaybackSink {
    override fun write(buffer: ShortArray, length: Int): Int = track.write(buffer, 0, length)

    override fun play() = track.play()

    override fun pause() = track.pause()

    override fun stop() = track.stop()

    override fun flush() = track.flush()

    override fun release() = track.release()

    /** Opens tracks as voice playback does ([AudioOutput.buildTrack]), at the asked rate. */
    class Factory : PcmPlaybackSinkFactory {
        @Throws(AudioInitializationException::class)
        override fun open(audioStream: Int, sampleRate: Int): PcmPlaybackSink {
            val minBytes = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (minBytes <= 0) throw AudioInitializationException("AudioTrack does not play mono PCM16 at $sampleRate Hz: $minBytes")
            val bytes = maxOf(minBytes, sampleRate / FRAMES_PER_SECOND * BYTES_PER_SAMPLE * MIN_BUFFER_FRAMES)
            val track = AudioOutput.buildTrack(audioStream, bytes, sampleRate)
            return AndroidAudioTrackSink(track)
        }
    }
}
