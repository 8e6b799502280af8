package koeln.becker.nomla.mumble.diagnostics

import koeln.becker.nomla.mumble.audio.AudioOutputSpeech

/**
 * The receive half of the pipeline: decoded speakers, the mix, and the playback device.
 *
 * A speaker decoded before a mix is parked in its slot and written together with the mix that it fed.
 */
internal class PlaybackTaps(private val hub: DiagnosticsHub) {
    private val live: LivePlayback = hub.playback

    /** Activity seen at the previous tap call, so a change resets the state once. */
    private var wasActive = false

    /** Set by [detach]; a detached tap stays inactive. */
    private var detached = false

    fun isActive(): Boolean = hub.isActive && !detached

    /**
     * Stops this tap and republishes the hub's state.
     */
    fun detach() {
        // Never cleared, so isActive stays false from here on.
        detached = true
        hub.republish()
    }

    /**
     * Speakers counted into the mix block in progress, and the recording that the pending slots
     * belong to. [endMix] clears the count and the pending flags.
     */
    private var speakersInMix = 0
    private var pendingRecording: ArmedRecording? = null

    /** Clip count at the previous mix, so a block counts its own clipped samples. */
    private var lastClipped = 0L

    // Scratch for the speakers of the mix block in progress, one slot per speaker.
    private val levelScratch = LevelMeter()
    private val slots = DiagnosticsLimits.SPEAKER_SLOTS
    private val speakerFrames = Array(slots) { FloatArray(FRAME) }
    private val speakerLengths = IntArray(slots)
    private val speakerRows = Array(slots) { FloatArray(SpeakerColumns.NAMES.size) }
    private val pending = BooleanArray(slots)

    // Reused for every row.
    private val playbackRow = FloatArray(PlaybackColumns.NAMES.size)
    private val receivedRow = FloatArray(PacketColumns.NAMES.size)

    /** One decoded speaker, before the mix. */
    fun onSpeaker(speech: AudioOutputSpeech) {
        if (!begin()) return
        // Capped at FRAME so the copy fits the slot's buffer.
        val length = minOf(speech.numSamples, FRAME)
        val pcm = speech.samples

        // Counted whether or not the speaker gets a slot.
        speakersInMix++
        val now = hub.now()
        val slot = live.slotFor(speech.session, now)
        // A speaker without a live slot is still measured, on scratch, so the recorded row gets
        // its levels.
        val meter = if (slot >= 0) live.speakerMeter(slot) else levelScratch
        meter.measure(pcm, length)

        // Only speakers with a live slot update the live view.
        if (slot >= 0) live.update(slot, now, speech)

        val recording = hub.armed ?: return
        hold(recording, speech, meter, length)
    }

    /**
     * One mixed block of output PCM.
     */
    fun onMix(pcm: ShortArray, length: Int, played: Boolean, underruns: Int, trackFrames: Int) {
        if (!begin()) return
        val n = minOf(length, FRAME)
        val mix = live.mixMeter
        mix.measure(pcm, n)
        val clipped = mix.clippedSamples
        // The meter's clip count is cumulative, so the difference is this block's own: 1250 after
        // 1200 gives 50.
        val clippedInBlock = clipped - lastClipped
        lastClipped = clipped
        live.onMix(
            played = played,
            underruns = underruns,
            trackFrames = trackFrames,
            activeSpeakers = speakersInMix,
        )
        val recording = hub.armed
        // With no recording the block still ends, so its speaker count does not carry into the
        // next.
        if (recording == null) {
            endMix()
            return
        }
        playbackRow[PlaybackColumns.PLAYED] = if (played) 1f else 0f
        playbackRow[PlaybackColumns.MIX_RMS] = mix.rmsDbfs
        playbackRow[PlaybackColumns.MIX_PEAK] = mix.peakDbfs
        playbackRow[PlaybackColumns.MIX_CLIPPED] = clippedInBlock.toFloat()
        playbackRow[PlaybackColumns.UNDERRUNS] = underruns.toFloat()
        playbackRow[PlaybackColumns.TRACK_BUFFER_FRAMES] = trackFrames.toFloat()
        playbackRow[PlaybackColumns.OUTPUT_LATENCY_MS] = live.latencyMs
        playbackRow[PlaybackColumns.ACTIVE_SPEAKERS] = speakersInMix.toFloat()
        record(recording, pcm, n)
        // Clears the pending slots so each speaker row is written once, with the mix it fed.
        endMix()
    }

    /**
     * One received voice packet, written as a row of the received table while recording.
     */
    fun onPacketReceived(session: Int, frameNumber: Long, bytes: Int, terminator: Boolean) {
        if (!isActive()) return
        val recording = hub.armed ?: return
        val slot = recording.assignSlot(session)
        // Always 1 for every packet row.
        receivedRow[PacketColumns.DIRECTION] = PacketColumns.RECEIVED_DIRECTION
        // NaN when the session has no slot in the recording.
        receivedRow[PacketColumns.SPEAKER] = if (slot >= 0) (slot + 1).toFloat() else Float.NaN
        receivedRow[PacketColumns.FRAME_NUMBER] = frameNumber.toFloat()
        receivedRow[PacketColumns.BYTES] = bytes.toFloat()
        receivedRow[PacketColumns.TERMINATOR] = if (terminator) 1f else 0f
        recording.received.write(hub.now(), receivedRow)
    }

    /**
     * One output-device timestamp.
     *
     * The frames written but not yet at [framePosition] are added to [presentedNanos] to estimate when
     * the last written frame is heard.
     */
    fun onOutputTimestamp(writtenFrames: Long, framePosition: Long, presentedNanos: Long) {
        if (!isActive()) return
        // Frames still queued, converted at 48 kHz; multiplying first keeps whole nanoseconds. 960
        // queued frames give 20,000,000 ns.
        val queuedNanos = (writtenFrames - framePosition) * NANOS_PER_SECOND / 48_000L
        // Positive when the last written frame is still ahead of now: presented 5 ms after now
        // plus 20 ms queued gives 25.
        live.latencyMs = ((presentedNanos + queuedNanos) - hub.now()) / NANOS_PER_MS
    }

    private fun hold(recording: ArmedRecording, speech: AudioOutputSpeech, meter: LevelMeter, length: Int) {
        val slot = recording.slotOf(speech.session)
        if (slot < 0) return

        // A new recording starts with no slot pending.
        if (pendingRecording != recording) {
            pending.fill(false)
            pendingRecording = recording
        }
        speech.samples.copyInto(speakerFrames[slot], 0, 0, length)
        speakerLengths[slot] = length
        pending[slot] = true

        speakerRows[slot].apply {
            this[SpeakerColumns.SPEAKER] = (slot + 1).toFloat()
            this[SpeakerColumns.AVAILABLE_PACKETS] = speech.lastAvailablePackets.toFloat()
            this[SpeakerColumns.CONCEALED_FRAMES] = speech.concealedFrames.toFloat()
            this[SpeakerColumns.DECODE_ERRORS] = speech.decodeErrors.toFloat()
            this[SpeakerColumns.LOST_PACKETS] = speech.lostPackets.toFloat()
            this[SpeakerColumns.LATE_PACKETS] = speech.latePackets.toFloat()
            this[SpeakerColumns.RMS] = meter.rmsDbfs
            this[SpeakerColumns.PEAK] = meter.peakDbfs
        }
    }

    private fun record(recording: ArmedRecording, pcm: ShortArray, length: Int) {
        val now = hub.now()
        recording.mix.write(pcm, length, 48_000, now)
        // Only slots that fed this mix are written.
        if (pendingRecording == recording) {
            for (slot in 0 until slots) {
                if (!pending[slot]) continue
                recording.speakerRing(slot).writeFloat(speakerFrames[slot], speakerLengths[slot], now)
                recording.speakers.write(now, speakerRows[slot])
            }
        }
        recording.playback.write(now, playbackRow)
    }

    /**
     * On a change of activity drops the pending mix, and on activation also resets the live state.
     */
    private fun begin(): Boolean {
        val active = isActive()
        // Runs once per change, on whichever tap call sees it first.
        if (active != wasActive) {
            wasActive = active
            if (active) {
                live.reset()
                lastClipped = 0L
            }
            endMix()
        }
        return active
    }

    private fun endMix() {
        pending.fill(false)
        speakersInMix = 0
    }
}

/**
 * 480 samples at 48 kHz: 10 ms per block.
 */
private const val FRAME = 480
private const val NANOS_PER_MS = 1_000_000f
private const val NANOS_PER_SECOND = 1_000_000_000L
