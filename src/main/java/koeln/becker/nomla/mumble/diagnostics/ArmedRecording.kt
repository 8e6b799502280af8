package koeln.becker.nomla.mumble.diagnostics

import java.util.concurrent.atomic.AtomicIntegerArray

/**
 * The armed recording's buffers. Allocated up front, sized for this
 * recording's length, and frozen into tables and tracks at stop.
 */
internal class ArmedRecording(
    val seconds: Int,
    val t0Nanos: Long,
) {
    /** Exact stop threshold from relative monotonic nanoseconds. */
    val durationNanos: Long = seconds * 1_000_000_000L

    /** Ring capacity: one frame per 10 ms of recording plus 50 frames of slack. */
    private val capacityFrames = seconds * 100 + DiagnosticsLimits.RING_MARGIN_FRAMES

    /**
     * The PCM ring per stage. Indexed by ordinal; null for [SendStage.SENT],
     * whose packets live in [sent] instead.
     */
    private val pcm: Array<PcmRing?> =
        Array(SendStage.entries.size) { stage ->
            when (SendStage.entries[stage]) {
                // SENT keeps packets rather than PCM, so ring() throws for it.
                SendStage.SENT -> null
                SendStage.MIC_RAW -> PcmRing(capacityFrames, 480)
                else -> PcmRing(capacityFrames, 480)
            }
        }

    /** The packets that were sent. */
    val sent: PacketRing = PacketRing(capacityFrames, capacityFrames * DiagnosticsLimits.MAX_PACKET_BYTES_PER_FRAME)

    /** Per-frame sender telemetry. */
    val frames: ColumnRing = ColumnRing("frames", FrameColumns.NAMES, capacityFrames)

    /** The playback mix. */
    val mix: PcmRing = PcmRing(capacityFrames, 480)

    /** One PCM ring per speaker slot, each sized for the whole recording. */
    private val speakerPcm: Array<PcmRing> = Array(DiagnosticsLimits.SPEAKER_SLOTS) {
        // Four slots, matching the four entries of speakerSessions.
        PcmRing(capacityFrames, 480)
    }

    /** Playback telemetry. */
    val playback: ColumnRing = ColumnRing("playback", PlaybackColumns.NAMES, capacityFrames)

    /** Per-speaker telemetry, room for every slot. */
    val speakers: ColumnRing =
        ColumnRing("speakers", SpeakerColumns.NAMES, capacityFrames * DiagnosticsLimits.SPEAKER_SLOTS)

    /** Received packet rows, room for every slot. */
    val received: ColumnRing =
        ColumnRing("packets_received", PacketColumns.NAMES, capacityFrames * DiagnosticsLimits.SPEAKER_SLOTS)

    /** Network telemetry: one row per 100 ms of recording plus slack. */
    val network: ColumnRing =
        ColumnRing(
            "network",
            NetworkColumns.NAMES,
            (seconds * 1000L / DiagnosticsLimits.NETWORK_SAMPLE_MS).toInt() + DiagnosticsLimits.RING_MARGIN_FRAMES,
        )

    /** The session assigned to each speaker track slot, -1 while free. */
    private val speakerSessions =
        AtomicIntegerArray(DiagnosticsLimits.SPEAKER_SLOTS).also { slots ->
            for (i in 0 until slots.length()) slots.set(i, -1)
        }

    /** Distinct sessions audio was heard from that had no track slot. */
    private val untracked = IntArray(64)
    private var untrackedCount = 0

    /**
     * Volatile so a reader on another thread sees the latest count.
     */
    @Volatile
    var speakersWithoutTrack: Int = 0
        private set

    /** Event log of this recording. */
    val events: EventLog = EventLog()

    /**
     * Guarded by its own monitor; pipelines returns a copy rather than the live list.
     */
    private val pipelineList = ArrayList<PipelineDescription>()
    val pipelines: List<PipelineDescription>
        get() = synchronized(pipelineList) { pipelineList.toList() }

    fun addPipeline(description: PipelineDescription) {
        synchronized(pipelineList) { pipelineList.add(description) }
    }

    /** The PCM ring for a stage; every stage but SENT has one. */
    fun ring(stage: SendStage): PcmRing =
        pcm[stage.ordinal]
            ?: throw IllegalArgumentException("$stage has no PCM ring")

    /**
     * Valid slots are 0 to 3.
     */
    fun speakerRing(slot: Int): PcmRing = speakerPcm[slot]

    /** The slot assigned to [session] during this recording, else -1. */
    fun slotOf(session: Int): Int {
        var result = -1
        for (slot in 0 until speakerSessions.length()) {
            val assigned = speakerSessions.get(slot)
            if (assigned == session) result = slot
            // Slots are claimed from the lowest index up, so a free slot means no later slot can
            // hold the session.
            if (assigned == session || assigned == -1) break
        }
        return result
    }

    /** Claims a slot for [session]; -1 (counted) when none is free. */
    fun assignSlot(session: Int): Int {
        for (slot in 0 until speakerSessions.length()) {
            val assigned = speakerSessions.get(slot)
            // A session that already holds a slot gets it back; otherwise the lowest free slot is
            // claimed.
            if (assigned == -1) speakerSessions.set(slot, session)
            if (assigned == session || assigned == -1) return slot
        }
        // With all four slots taken, the session gets no track and is recorded once as untracked.
        countWithoutTrack(session)
        return -1
    }

    private fun countWithoutTrack(session: Int) {
        // Each session is counted once; after 64 distinct sessions the count stops growing.
        for (i in 0 until untrackedCount) if (untracked[i] == session) return
        if (untrackedCount < untracked.size) {
            untracked[untrackedCount++] = session
            speakersWithoutTrack = untrackedCount
        }
    }

    /**
     * Freezes every speaker track that heard anything; unassigned slots have
     * nothing to freeze.
     */
    fun freezeSpeakers(): Map<String, FrozenPcm> =
        buildMap {
            for (slot in 0 until speakerSessions.length()) {
                // Slots are claimed in order, so the first free one ends the assigned run.
                if (speakerSessions.get(slot) == -1) break
                val frozen = speakerPcm[slot].freeze()
                if (frozen.frames > 0) {
                    put(speakerTrackId(slot), frozen)
                }
            }
        }

    /**
     * The sent and received packets interleaved by time, so the report reads
     * as one timeline.
     */
    fun freezePackets(): TelemetryTable {
        val out = sent.freeze()
        val inbound = received.freeze(t0Nanos)
        val width = PacketColumns.NAMES.size
        // Every sent and received row is placed exactly once, so the loop fills the whole table.
        val rows = out.count + inbound.rows
        val times = DoubleArray(rows)
        val values = FloatArray(rows * width)
        var oi = 0
        var ii = 0
        // Merges two time-ordered sequences into one table; an exhausted side reads as infinity so
        // the other drains. Sent at 10 and 30 ms with received at 20 ms gives rows at 10, 20 and
        // 30.
        for (row in 0 until rows) {
            // Converts to milliseconds since t0, so 25_000_000 ns after t0 becomes 25.0 ms.
            val sentMs = if (oi < out.count) (out.nanos[oi] - t0Nanos) / 1e6 else Double.POSITIVE_INFINITY
            val receivedMs = if (ii < inbound.rows) inbound.timesMs[ii] else Double.POSITIVE_INFINITY
            val base = row * width
            // On equal times the sent packet comes first.
            if (sentMs <= receivedMs) {
                times[row] = sentMs
                // Sent rows leave the first two columns at zero.
                values[base + PacketColumns.DIRECTION] = PacketColumns.SENT_DIRECTION
                values[base + PacketColumns.SPEAKER] = PacketColumns.SELF
                values[base + PacketColumns.FRAME_NUMBER] = out.frameNumbers[oi].toFloat()
                values[base + PacketColumns.BYTES] = out.lengths[oi].toFloat()
                values[base + PacketColumns.TERMINATOR] = if (out.terminators[oi]) 1f else 0f
                oi++
            } else {
                times[row] = receivedMs
                inbound.values.copyInto(values, base, ii * width, (ii + 1) * width)
                ii++
            }
        }
        return TelemetryTable("packets", PacketColumns.NAMES, times, values, rows)
    }

    companion object {
        const val MIX_TRACK_ID = "7_mix"

        /**
         * Slots count from 0 and ids from 1, so slot 0 becomes "speaker_1".
         */
        fun speakerTrackId(slot: Int): String = "speaker_${slot + 1}"
    }
}
