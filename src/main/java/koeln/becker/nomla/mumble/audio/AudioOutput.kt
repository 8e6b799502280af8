package koeln.becker.nomla.mumble.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Process
import java.util.Arrays
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import koeln.becker.nomla.mumble.audio.capture.FarEndFrameChunker
import koeln.becker.nomla.mumble.diagnostics.PlaybackTaps
import koeln.becker.nomla.mumble.exception.AudioInitializationException
import koeln.becker.nomla.mumble.exception.NativeAudioException
import koeln.becker.nomla.mumble.model.TalkState
import koeln.becker.nomla.mumble.net.NomlaUdpMessageType
import koeln.becker.nomla.mumble.net.VoicePacket
import koeln.becker.nomla.mumble.util.NomlaLog

/** Mixes the active talkers' voice data. */
private const val LATENCY_EVERY_MIXES = 50

/** Milliseconds per second. */
private const val MS_PER_SECOND = 1_000L

/**
 * Mixes all received voice packets and plays them on the requested stream of the device
 */
class AudioOutput internal constructor(
        private val listener: AudioOutputListener,
        /**
         * The far-end (loopback) capture path, or null when the speaker is not sampled.
         *
         * While the playback thread is starved of mixed audio it calls
         * [FarEndFrameChunker.push] to keep the canceller's reference stream on a steady clock
         * instead of going silent.
         */
        private val farEnd: FarEndFrameChunker?,
        private val speechFactory: SpeechFactory = SpeechFactory { session, requestedSamples,
                                                                    listener, averageAvailable ->
            AudioOutputSpeech(session, requestedSamples, listener,
                    averageAvailable = averageAvailable)
        },
        /**
         * How long [stopPlaying] waits for the playback thread to exit before it leaves the
         * thread running.
         */
        private val joinTimeoutMs: Long = 2_000L,
        /**
         * Playback-path diagnostic taps. Null leaves the hot loop untouched.
         */
        private val taps: PlaybackTaps? = null
) {
    /** Samples mixed and written per pass. */
    private var bufferSize = 0
    private var audioTrack: AudioTrack? = null
    @Volatile
    private var running: Boolean = false
    private var thread: Thread? = null
    // Accessed under packetLock.
    private val audioOutputs = HashMap<Int, AudioOutputSpeech>()
    private val averageAvailable = HashMap<Int, FloatArray>()
    private val inactiveLock = Object()
    /** Mixes the active talkers over their jitter buffers. */
    private val mix = PlaybackMix(taps = taps)
    private val packetLock: Lock = ReentrantLock()
    // Guarded by inactiveLock; set by packet deliveries and stopPlaying to end a wait.
    private var woken: Boolean = false
    /** Whether an unsupported (non-Opus) voice codec was already reported once. */
    @Volatile
    private var loggedUnsupportedCodec = false

    /**
     * Called once a talker's speech has ended: drops it from [audioOutputs] and closes
     * its decoder.
     */
    private val onEnded: (AudioOutputSpeech) -> Unit = { speech ->
        audioOutputs.remove(speech.session)
        speech.close()
    }
    private val speechListener = object : AudioOutputSpeech.Listener {
        override fun onTalkStateUpdated(session: Int, state: TalkState) {
            listener.onTalkStateUpdated(session, state)
        }

        override fun gainOf(session: Int): Float = listener.playbackParams.volume(session)
    }

    /**
     * Handles playback of already-received audio data from the server.
     */
    fun startPlaying(audioStream: Int): Thread? {
        // Also refuses while a thread left running by a timed-out stopPlaying is still alive.
        return if (thread?.isAlive == true || running) {
            null
        } else {
            val minBufferSize = AudioTrack.getMinBufferSize(
                    48_000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
            )
            // ERROR and ERROR_BAD_VALUE both come back negative.
            if (minBufferSize <= 0) {
                throw AudioInitializationException(
                        "AudioTrack has no minimum buffer size for this format: $minBufferSize")
            }
            val sizes = playbackBuffer(minBufferSize)
            // The mix is 48 kHz mono, one mix per write.
            bufferSize = sizes.mixSamples
            NomlaLog.v(TAG, "Mixing ${sizes.mixSamples} samples per write into a " +
                    "${sizes.trackBytes}-byte track (system minimum $minBufferSize bytes)")
            val track = buildTrack(audioStream, sizes.trackBytes)
            audioTrack = track
            // The thread takes the track as a parameter, so it releases this track even after
            // stopPlaying clears audioTrack.
            val t = Thread { play(track) }
            thread = t
            running = true
            t.start()
            t
        }
    }

    fun stopPlaying() {
        if (!running) return
        // Cleared before the notify below, so the wait loops in waitForAudio see it and exit.
        running = false
        synchronized(inactiveLock) {
            woken = true
            inactiveLock.notify()
        }
        try {
            audioTrack?.pause()
        } catch (e: IllegalStateException) {
            // The thread may have released the track concurrently; either way it is stopping now.
            NomlaLog.d(TAG, "Track already released by the playback thread: $e")
        }
        val t = thread
        // Bound the wait: the playback thread can be parked in an AudioTrack write that only
        // returns once the track starts consuming, and the track is paused above.
        if (t != null) {
            try {
                t.join(joinTimeoutMs)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        // True when there was no thread or it has finished.
        val exited = t?.isAlive != true
        if (!exited) {
            // Leave the thread running and keep its handle, so startPlaying won't start a
            // second one; the thread releases its track itself once it ends.
            NomlaLog.e(TAG, "playback thread still running after $joinTimeoutMs ms; leaving it to end")
        }
        thread = if (exited) null else t
        // Close decoders under the packet lock so incoming packets don't race their deletion.
        packetLock.withLock {
            mix.clear { it.close() }
            audioOutputs.clear()
            averageAvailable.clear()
        }
        audioTrack = null
    }

    val isPlaying
        get() = running

    /** The live playback track, or null when stopped. */
    internal fun playbackTrack(): AudioTrack? = audioTrack

    private fun play(track: AudioTrack) {
        NomlaLog.v(TAG, "Started thread.")
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        try {
            playUntilStopped(track)
        } finally {
            // Released in finally so the track is freed even if the loop throws. A pause from
            // stopPlaying can then hit a released track.
            track.release()
        }
    }

    private fun playUntilStopped(track: AudioTrack) {
        track.play()
        val pcm = ShortArray(bufferSize)
        // Mixes needed to cover the track's full buffer: the most we ever wait out when idle.
        val drainMixes = (track.bufferSizeInFrames + bufferSize - 1) / bufferSize
        var silentMixes = 0
        val tap = taps?.let { MixTap(it) }

        while (running) {
            val played = fetchAudio(pcm, this.bufferSize)
            if (played) {
                silentMixes = 0
            } else {
                // silentMixes counts consecutive silent writes; the track is paused only after the
                // silence has filled its whole buffer.
                if (silentMixes >= drainMixes) {
                    // Idle: the track's buffer has been filled with silence, so pause it until
                    // audio arrives or playback is stopped.
                    synchronized(inactiveLock) {
                        track.pause()
                        try {
                            waitForAudio(pcm)
                        } catch (e: InterruptedException) {
                            NomlaLog.w(TAG, "Interrupted while waiting for audio", e)
                        }
                        woken = false
                        // Resumes even when woken by stopPlaying; the loop then exits and flushes
                        // and stops the track.
                        track.play()
                    }
                    continue
                }
                silentMixes++
            }
            // Clock the far-end reference even over the silence gaps between bursts of
            // talking.
            farEnd?.push(pcm, this.bufferSize)
            val written = track.write(pcm, 0, this.bufferSize)
            tap?.onWritten(track, pcm, this.bufferSize, played, written)
        }
        // flush() drops audio still queued so stop() doesn't play it out.
        track.flush()
        track.stop()
    }

    /**
     * Parks the underrun worker until a packet arrives or playback is stopped. With
     * echo-cancellation capture active it keeps the canceller's far-end reference stream clocked
     * ([farEnd], [FarEndFrameChunker]) instead of going fully quiet, so the reference stays
     * continuous. Without capture ([farEnd] is null) it blocks and costs nothing while idle.
     *
     * Called with [inactiveLock] held; waiting releases it so packet deliveries can wake
     * the thread.
     */
    private fun waitForAudio(pcm: ShortArray) {
        if (farEnd != null) {
            // One mix's length in milliseconds: 480 samples * 1000 / 48000 = 10 ms. The floor of 1
            // keeps the timeout from reaching 0, which would make wait() block with no timeout.
            val tickMs = max(1L, bufferSize * MS_PER_SECOND / 48_000L)
            while (running && !woken) {
                // wait() releases inactiveLock, so queueVoiceData and stopPlaying can take it, set
                // woken and notify.
                inactiveLock.wait(tickMs)
                // Only a timed-out wait pushes a frame; a wake means a packet arrived and the
                // normal loop resumes the far-end feed.
                if (!woken) farEnd.push(pcm, bufferSize)
            }
        } else {
            while (running && !woken) inactiveLock.wait()
        }
    }

    /** Returns whether any talker was mixed into [buffer]. */
    private fun fetchAudio(buffer: ShortArray, bufferSize: Int): Boolean {
        // Each pass starts from silence, so a pass with no talkers still writes zeros rather than
        // the previous mix.
        Arrays.fill(buffer, 0, bufferSize, 0.toShort())
        return packetLock.withLock {
            mix.mixInto(buffer, 0, bufferSize, onEnded)
        }
    }

    /** Only Opus is playable. */
    private fun isDecodable(messageType: NomlaUdpMessageType): Boolean {
        if (messageType == NomlaUdpMessageType.UDPVoiceOpus) return true
        if (!loggedUnsupportedCodec) {
            loggedUnsupportedCodec = true
            NomlaLog.w(TAG, "Dropping $messageType voice packets: only Opus is supported")
        }
        return false
    }

    fun queueVoiceData(packet: VoicePacket) {
        val session = packet.session
        // Muting is checked per packet, so it takes effect without rebuilding the decoder.
        if (!running || !isDecodable(packet.codec) ||
                listener.playbackParams.isMuted(session)) return

        // Lookup, creation and the frame's addition share packetLock with the mix and stopPlaying's
        // clear, so no frame goes to a speech they are closing. A null result means the decoder
        // could not be created, and the packet is dropped.
        packetLock.withLock {
            val aop = audioOutputs[session] ?: newSpeech(session) ?: return
            aop.addFrameToBuffer(packet)
        }
        // Wakes the playback thread if it is parked in waitForAudio.
        synchronized(inactiveLock) {
            woken = true
            inactiveLock.notify()
        }
    }

    /** Creates a speaker's decoder; a `null` return already logged why playback is unavailable. */
    private fun newSpeech(session: Int): AudioOutputSpeech? {
        // A parked AudioOutputSpeech observes this array, so reuse the slot if it already exists.
        val average = averageAvailable.getOrPut(session) { FloatArray(1) }
        return try {
            // The decoder is sized to one mix, the same sample count as each write.
            val speech = speechFactory.create(session, bufferSize, speechListener, average)
            audioOutputs[session] = speech
            mix.add(speech)
            speech
        } catch (e: NativeAudioException) {
            NomlaLog.w(TAG, "Could not create the decoder for session $session", e)
            null
        }
    }

    /** Creates one output-speech instance for a Mumble session. */
    internal fun interface SpeechFactory {
        fun create(
                session: Int,
                requestedSamples: Int,
                listener: AudioOutputSpeech.Listener,
                averageAvailable: FloatArray
        ): AudioOutputSpeech
    }

    interface AudioOutputListener {
        fun onTalkStateUpdated(session: Int, state: TalkState)
        val playbackParams: PlaybackParams
    }

    /** Describes one playback write and the track buffer it feeds. */
    data class PlaybackBuffer(val mixSamples: Int, val trackBytes: Int)

    companion object {
        private val TAG = AudioOutput::class.java.name
        private const val BYTES_PER_SAMPLE = 2
        /** Smallest AudioTrack buffer, in mixes. */
        private const val MIN_TRACK_MIXES = 4

        /** The lowest-latency playback feed: one 10 ms mix, backed by [MIN_TRACK_MIXES] of room. */
        fun playbackBuffer(minBufferBytes: Int): PlaybackBuffer {
            // 10 ms of mono audio at 48 kHz.
            val mixSamples = 480
            // 4 mixes * 480 samples * 2 bytes = 3840 bytes, unless the system minimum is larger.
            val trackBytes = max(minBufferBytes, MIN_TRACK_MIXES * mixSamples * BYTES_PER_SAMPLE)
            return PlaybackBuffer(mixSamples, trackBytes)
        }

        /** Voice is communication audio: route it by call-audio role, not media volume. */
        fun playbackAttributes(stream: Int): AudioAttributes =
                if (stream == AudioManager.STREAM_VOICE_CALL) {
                    AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                } else {
                    // Any other stream keeps its legacy stream type.
                    AudioAttributes.Builder().setLegacyStreamType(stream).build()
                }

        /**
         * FAST so we receive low latency audio data.
         *
         * Construction failures are reported as [AudioInitializationException].
         */
        fun buildTrack(audioStream: Int, bytes: Int, sampleRate: Int = 48_000): AudioTrack = try {
            AudioTrack.Builder()
                    .setAudioAttributes(playbackAttributes(audioStream))
                    .setAudioFormat(
                            AudioFormat.Builder()
                                    .setSampleRate(sampleRate)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .build()
                    )
                    .setBufferSizeInBytes(bytes)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .build()
        } catch (e: IllegalArgumentException) {
            // Builder failures surface as the same exception as a bad minimum buffer size.
            throw AudioInitializationException(e)
        } catch (e: UnsupportedOperationException) {
            throw AudioInitializationException(e)
        }
    }
}
