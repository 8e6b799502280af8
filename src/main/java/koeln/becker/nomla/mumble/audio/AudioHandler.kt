package koeln.becker.nomla.mumble.audio

import android.media.MediaRecorder
import android.os.Process
import java.util.concurrent.atomic.AtomicBoolean
import koeln.becker.nomla.mumble.audio.capture.AndroidAudioRecordSource
import koeln.becker.nomla.mumble.audio.capture.CaptureChain
import koeln.becker.nomla.mumble.audio.capture.CaptureFrame
import koeln.becker.nomla.mumble.audio.capture.CapturePreprocessorFactory
import koeln.becker.nomla.mumble.audio.capture.CaptureRequest
import koeln.becker.nomla.mumble.audio.capture.CaptureState
import koeln.becker.nomla.mumble.audio.capture.FarEndActivity
import koeln.becker.nomla.mumble.audio.capture.FarEndFrameChunker
import koeln.becker.nomla.mumble.audio.capture.FarEndSink
import koeln.becker.nomla.mumble.audio.capture.InputMode
import koeln.becker.nomla.mumble.audio.capture.PcmCaptureSource
import koeln.becker.nomla.mumble.audio.capture.Resampler
import koeln.becker.nomla.mumble.audio.capture.SpeexResampler
import koeln.becker.nomla.mumble.audio.inputmode.ActivityInputMode
import koeln.becker.nomla.mumble.audio.inputmode.ToggleInputMode
import koeln.becker.nomla.mumble.diagnostics.CaptureTaps
import koeln.becker.nomla.mumble.diagnostics.PipelineDescription
import koeln.becker.nomla.mumble.diagnostics.PlaybackTaps
import koeln.becker.nomla.mumble.diagnostics.SendStage
import koeln.becker.nomla.mumble.exception.AudioException
import koeln.becker.nomla.mumble.exception.AudioInitializationException
import koeln.becker.nomla.mumble.exception.NativeAudioException
import koeln.becker.nomla.mumble.net.PacketBuffer
import koeln.becker.nomla.mumble.net.TcpMessageHandler
import koeln.becker.nomla.mumble.net.UdpAudioEncoder
import koeln.becker.nomla.mumble.net.VoicePacket
import koeln.becker.nomla.mumble.net.VoicePacketHandler
import koeln.becker.nomla.mumble.protobuf.Mumble
import koeln.becker.nomla.mumble.util.NomlaLog
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 100 frames per second means each frame covers 10 ms.
 */
private const val FRAMES_PER_SECOND = 100

private const val BITS_PER_BYTE = 8

// Fixed per-packet overhead in bytes
private const val PACKET_OVERHEAD_BYTES = 47

/**
 * Entries on the right of + win, so existing bitrate and frames_per_packet values are replaced.
 */
fun PipelineDescription.withEncoder(bitrate: Int, framesPerPacket: Int): PipelineDescription =
    copy(settings = settings + mapOf("bitrate" to bitrate.toString(), "frames_per_packet" to framesPerPacket.toString()))

fun describePipelineSettings(config: AudioConfig, mode: InputMode): Map<String, String> {
    val settings = config.settings
    val inputModeText = when (mode) {
        is ActivityInputMode -> "voice_activity"
        is ToggleInputMode -> "push_to_talk"
        else -> "continuous"
    }
    // Only voice-activity mode carries a VAD config; other modes report none.
    val vadText = (mode as? ActivityInputMode)?.vadConfig?.toString() ?: "none"

    // linkedMapOf keeps insertion order, so keys appear as listed here.
    return linkedMapOf(
        "input_mode" to inputModeText,
        "input_sample_rate" to settings.inputSampleRate.toString(),
        "noise_suppression" to settings.noiseSuppression.preferenceValue,
        "rnnoise_attenuation_limit_db" to settings.rnnoiseAttenuationLimitDb.toString(),
        "speex_noise_suppress_db" to settings.speexNoiseSuppressDb.toString(),
        "echo_cancellation" to config.echoCancellation.preferenceValue,
        "vad" to vadText,
        "amplitude_boost" to settings.amplitudeBoost.toString(),
        "half_duplex" to config.halfDuplex.toString(),
        "android_noise_suppressor" to settings.androidEffects.noiseSuppressor.toString(),
        "android_automatic_gain_control" to settings.androidEffects.automaticGainControl.toString(),
        "echo_cancellation_voice_call_source" to settings.echoCancellationVoiceCallSource.toString(),
        "opus_fec" to "1",
        "opus_loss_percent" to "10",
        "opus_dtx" to "0",
    )
}

/**
 * Frame counts are only ever raised. Bitrate drops in 1000 steps. The result is floored at 8000,
 * even for a lower input, so it can still exceed maxBandwidth. Example: 72000 at 1 frame with cap
 * 64000 becomes 2 frames, then 44000 (44000 + 19600 ≤ 64000).
 */
fun fitToBandwidth(bitrate: Int, framesPerPacket: Int, maxBandwidth: Int): Pair<Int, Int> {
    var optimizedBitrate = bitrate
    var optimizedFramesPerPacket = framesPerPacket
    if (audioBandwidth(optimizedBitrate, optimizedFramesPerPacket) > maxBandwidth) {
        // Checked first, so low caps send 1 to 3 frames straight to 4.
        if (optimizedFramesPerPacket <= 4 && maxBandwidth <= 32000) {
            optimizedFramesPerPacket = 4
        } else if (optimizedFramesPerPacket == 1 && maxBandwidth <= 64000) {
            optimizedFramesPerPacket = 2
        } else if (optimizedFramesPerPacket == 2 && maxBandwidth <= 48000) {
            optimizedFramesPerPacket = 4
        }

        while (audioBandwidth(optimizedBitrate, optimizedFramesPerPacket) > maxBandwidth && optimizedBitrate > 8000) {
            optimizedBitrate -= 1000
        }
    }

    return max(8000, optimizedBitrate) to optimizedFramesPerPacket
}

fun audioBandwidth(bitrate: Int, framesPerPacket: Int): Int {
    val overhead = PACKET_OVERHEAD_BYTES + framesPerPacket

    // Overhead bits per second: packets per second times overhead bytes in bits
    val overheadBitrate = FRAMES_PER_SECOND * BITS_PER_BYTE / framesPerPacket * overhead
    return bitrate + overheadBitrate
}

/** One capture frame: 10 ms at 48 kHz, the rate everything after the microphone runs at. */
private const val FRAME_SIZE = 480
private const val SAMPLE_RATE = 48_000

/** The Opus frame lengths, in 10 ms frames: 10, 20, 40 and 60 ms. */
private val OPUS_FRAMES_PER_PACKET = intArrayOf(1, 2, 4, 6)

/** The most bytes one Opus packet is given. */
private const val MAX_OPUS_BYTES = 1275

/** How long [AudioHandler.shutdown] waits for the capture thread. */
private const val JOIN_TIMEOUT_MS = 1_000L

private const val CAPTURE_THREAD = "nomla-capture"
private const val TAG = "AudioHandler"

/**
 * The voice stack of one connection.
 *
 * Talking: a capture thread reads the microphone in 10 ms frames, resamples them to 48 kHz, runs
 * them through the capture chain (echo cancellation, denoiser), asks the input mode whether each
 * is to be sent, and encodes what is sent with Opus into voice packets for the host's
 * [AudioEncodeListener]. A transmission ends with a terminator packet. Nothing is sent while we
 * are muted, while the diagnostics hold the transmission, in half duplex while somebody else is
 * heard, or when the server has no Opus.
 *
 * Listening: voice packets go to an [AudioOutput], which plays them on the configured stream.
 */
class AudioHandler(
    private val host: AudioHost,
    private val config: AudioConfig,
    private val params: AudioSessionParams,
    private val onCaptureState: (CaptureState) -> Unit,
) : TcpMessageHandler, VoicePacketHandler {

    /** Receives our encoded voice and whether we are transmitting. */
    interface AudioEncodeListener {
        /** One voice packet: the first [length] bytes of [data], valid only during the call. */
        fun onAudioEncoded(data: ByteArray, length: Int)

        fun onTalkingStateChanged(talking: Boolean)
    }

    private val settings = config.settings
    private val mode = params.inputMode
    private val hub = host.diagnostics
    private val selfMute = SelfMuteState(params.self.isMuted, params.self.isSelfMuted, params.self.isSuppressed)

    private val bitrate: Int
    private val framesPerPacket: Int

    init {
        // A server that gave no limit (0) takes what the settings ask for.
        val (fittedBitrate, fittedFrames) = if (params.maxBandwidth > 0) {
            fitToBandwidth(settings.bitrate, settings.framesPerPacket, params.maxBandwidth)
        } else {
            settings.bitrate to settings.framesPerPacket
        }
        bitrate = fittedBitrate
        framesPerPacket = OPUS_FRAMES_PER_PACKET.firstOrNull { it >= fittedFrames } ?: OPUS_FRAMES_PER_PACKET.last()
    }

    /** The bits per second our voice takes on the wire. */
    val currentBandwidth: Int = audioBandwidth(bitrate, framesPerPacket)

    @Volatile
    private var targetId: Int = params.targetId.toInt()

    private val captureTaps = hub?.let { CaptureTaps(it, mode is ToggleInputMode, (mode as? ActivityInputMode)?.detector) }
    private val playbackTaps = hub?.let { PlaybackTaps(it) }
    private val farEndActivity = if (config.halfDuplex) FarEndActivity() else null
    private val worker = AudioWorker(CAPTURE_THREAD, Process.THREAD_PRIORITY_URGENT_AUDIO)
    private val shutDown = AtomicBoolean(false)

    // Opened by start(); the capture thread owns them until they are released after it.
    private var source: PcmCaptureSource? = null
    private var chain: CaptureChain? = null
    private var resampler: Resampler? = null
    private var encoder: OpusEncoder? = null

    @Volatile
    private var output: AudioOutput? = null

    // The capture thread's transmission state.
    private val silence = ShortArray(FRAME_SIZE)
    private val packetPcm = ShortArray(FRAME_SIZE * OPUS_FRAMES_PER_PACKET.last())
    private val opus = ByteArray(MAX_OPUS_BYTES)
    private val packet = PacketBuffer()
    private var frameNumber = 0L
    private var packetFrameNumber = 0L
    private var framesInPacket = 0
    private var talking = false

    /** Opens the microphone and the speaker and starts talking and listening. */
    @Throws(AudioException::class)
    fun start() {
        try {
            val source = AndroidAudioRecordSource.Factory().open(
                CaptureRequest(
                    MediaRecorder.AudioSource.MIC,
                    settings.inputSampleRate,
                    settings.androidEffects,
                    config.echoCancellation,
                    null,
                    config.route,
                    settings.echoCancellationVoiceCallSource,
                ),
            )
            this.source = source
            val chain = CapturePreprocessorFactory.build(
                config.echoCancellation,
                settings.noiseSuppression,
                settings.speexNoiseSuppressDb,
                settings.rnnoiseAttenuationLimitDb,
                captureTaps,
                host.logger,
            )
            this.chain = chain
            captureTaps?.attachApm(chain.apm)
            if (source.sampleRate != SAMPLE_RATE) resampler = SpeexResampler(source.sampleRate, SAMPLE_RATE)
            encoder = OpusEncoder(SAMPLE_RATE, 1, bitrate)
            val output = AudioOutput(host.outputListener, farEnd(chain), taps = playbackTaps)
            this.output = output
            output.startPlaying(config.playbackStream)
            hub?.onPipelineBuilt(
                PipelineDescription(source.describe(), describePipelineSettings(config, mode), stagesPresent(chain))
                    .withEncoder(bitrate, framesPerPacket),
            )
            source.setSilenceListener { silenced -> report(if (silenced) CaptureState.Silenced else CaptureState.Active) }
            source.start()
            worker.start(::capture)
        } catch (e: AudioException) {
            shutdown()
            throw e
        } catch (e: IllegalStateException) {
            // The platform refused to start the record or the track.
            shutdown()
            throw AudioInitializationException(e)
        }
    }

    /** Sends to voice target [id] from the next packet on. */
    fun setVoiceTargetId(id: Byte) {
        targetId = id.toInt()
    }

    /** Stops talking and listening and frees everything; safe to repeat. */
    fun shutdown() {
        if (!shutDown.compareAndSet(false, true)) return
        val source = source
        worker.stop(JOIN_TIMEOUT_MS) { source?.stop() }
        output?.stopPlaying()
        captureTaps?.detach()
        playbackTaps?.detach()
        // A capture thread stuck past the timeout still uses them: they go when it ends.
        releaseAfter(listOf(worker)) {
            source?.release()
            chain?.preprocessor?.release()
            resampler?.close()
            encoder?.close()
        }
    }

    /** Our own user's mute flags decide whether we may send. */
    override fun onUserState(msg: Mumble.UserState) {
        if (msg.hasSession() && msg.session == params.self.session) selfMute.update(msg)
    }

    override fun onVoicePacket(packet: VoicePacket) {
        playbackTaps?.onPacketReceived(packet.session, packet.frameNumber, packet.data.size, packet.isTerminator)
        output?.queueVoiceData(packet)
    }

    private fun report(state: CaptureState) {
        captureTaps?.onCaptureState(state)
        onCaptureState(state)
    }

    /** The capture thread: frames at the source's rate are gathered into 48 kHz frames. */
    private fun capture(keepRunning: () -> Boolean) {
        val source = checkNotNull(source)
        val resampler = resampler
        val raw = ShortArray(source.sampleRate / FRAMES_PER_SECOND)
        val resampled = ShortArray(FRAME_SIZE * 2)
        val frame = CaptureFrame(ShortArray(FRAME_SIZE))
        var filled = 0
        report(CaptureState.Active)
        try {
            while (keepRunning()) {
                val readStart = System.nanoTime()
                val read = source.read(raw, raw.size)
                val readNanos = System.nanoTime() - readStart
                if (read < 0) {
                    val message = "The microphone failed with error $read"
                    NomlaLog.e(TAG, message)
                    host.logger.logError(message)
                    break
                }
                captureTaps?.onMicRaw(raw, read, raw.size, source.sampleRate, readNanos)
                val samples = if (resampler != null) resampled else raw
                val count = resampler?.resample(raw, read, resampled) ?: read
                var offset = 0
                while (offset < count) {
                    val take = minOf(FRAME_SIZE - filled, count - offset)
                    samples.copyInto(frame.samples, filled, offset, offset + take)
                    filled += take
                    offset += take
                    if (filled == FRAME_SIZE) {
                        process(frame)
                        filled = 0
                    }
                }
            }
        } finally {
            setTalking(false)
            report(CaptureState.Stopped)
        }
    }

    /** One 48 kHz frame from the chain through the gate to the encoder. */
    private fun process(frame: CaptureFrame) {
        val pcm = frame.samples
        frame.length = FRAME_SIZE
        if (resampler != null) captureTaps?.onStage(SendStage.RESAMPLED, pcm, FRAME_SIZE)
        boost(pcm)
        val probability = checkNotNull(chain).preprocessor.process(pcm)
        frame.probability = probability
        frame.transmit = mode.shouldTransmit(pcm, FRAME_SIZE, probability)
        val muted = selfMute.isMuted || hub?.transmitHold?.isHeld == true
        val send = frame.transmit && !muted && params.codec != null && farEndActivity?.isActive() != true
        captureTaps?.onStage(SendStage.GATED, if (frame.transmit) pcm else silence, FRAME_SIZE)
        captureTaps?.commit(frame, muted)
        encode(pcm, send)
        frameNumber++
    }

    private fun boost(pcm: ShortArray) {
        val gain = settings.amplitudeBoost
        if (gain == 1f) return
        for (i in pcm.indices) {
            pcm[i] = (pcm[i] * gain).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    /**
     * Gathers sent frames into packets of [framesPerPacket]. The first frame not sent after a
     * transmission ends it: the packet is filled up with silence, not with that frame, and marked
     * as the last.
     */
    private fun encode(pcm: ShortArray, send: Boolean) {
        if (!send && !talking) return
        if (framesInPacket == 0) packetFrameNumber = frameNumber
        if (send) {
            pcm.copyInto(packetPcm, framesInPacket * FRAME_SIZE)
            framesInPacket++
            setTalking(true)
            if (framesInPacket == framesPerPacket) sendPacket(terminator = false)
        } else {
            packetPcm.fill(0, framesInPacket * FRAME_SIZE, framesPerPacket * FRAME_SIZE)
            sendPacket(terminator = true)
            setTalking(false)
        }
    }

    private fun sendPacket(terminator: Boolean) {
        framesInPacket = 0
        val length = try {
            checkNotNull(encoder).encode(packetPcm, framesPerPacket * FRAME_SIZE, opus)
        } catch (e: NativeAudioException) {
            NomlaLog.w(TAG, "A voice packet is dropped", e)
            return
        }
        packet.reset()
        UdpAudioEncoder.writeHeader(params.udpProtocol, packet, targetId, packetFrameNumber, length, terminator)
        packet.append(opus, 0, length)
        UdpAudioEncoder.writeTrailer(params.udpProtocol, packet, terminator)
        captureTaps?.onOpusPacket(opus, 0, length, packetFrameNumber, terminator)
        host.encodeListener.onAudioEncoded(packet.array, packet.size)
    }

    private fun setTalking(now: Boolean) {
        if (now == talking) return
        talking = now
        host.encodeListener.onTalkingStateChanged(now)
    }

    /** The far-end frames go to the echo canceller and, in half duplex, to the far-end detector. */
    private fun farEnd(chain: CaptureChain): FarEndFrameChunker? {
        val canceller = chain.farEndSink
        val activity = farEndActivity
        if (canceller == null && activity == null) return null
        val sink = object : FarEndSink {
            override fun analyzeReverseStream(frame: ShortArray) {
                canceller?.analyzeReverseStream(frame)
                activity?.onFarEndFrame(frame)
            }
        }
        return FarEndFrameChunker(chain.farEndFrameSize.takeIf { it > 0 } ?: FRAME_SIZE, sink)
    }

    private fun stagesPresent(chain: CaptureChain): Set<SendStage> = buildSet {
        add(SendStage.MIC_RAW)
        if (resampler != null) add(SendStage.RESAMPLED)
        if (chain.apm != null) add(SendStage.APM)
        if (chain.denoiser != null) add(SendStage.DENOISED)
        add(SendStage.GATED)
        add(SendStage.SENT)
    }
}
