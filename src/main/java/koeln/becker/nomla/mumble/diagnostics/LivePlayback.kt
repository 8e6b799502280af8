/*
 * Keeps receive-side playback telemetry. Mix-wide values are set by onMix, and per-speaker values
 * sit in a fixed number of slots keyed by session. A caller first maps a session to a slot with
 * slotFor, then records into it with update and speakerMeter. reading and speakers turn this state
 * into snapshots. Scalars are volatile and arrays are plain, with no locking.
 */
package koeln.becker.nomla.mumble.diagnostics

import koeln.becker.nomla.mumble.audio.AudioOutputSpeech

/**
 * Live receive-side telemetry, updated by the playback path.
 */
internal class LivePlayback {
    /** Level of the mixed output. */
    val mixMeter = LevelMeter()

    @Volatile private var played = false
    @Volatile private var underruns = 0
    @Volatile private var trackFrames = 0
    @Volatile var latencyMs = Float.NaN
    @Volatile private var activeSpeakers = 0
    /**
     * reading returns null while this is zero, so it does so until onMix runs after construction
     * or reset.
     */
    @Volatile private var mixes = 0L
    /**
     * Counts resets as well as slot updates. speakers returns an empty list only while this is
     * still zero.
     */
    @Volatile private var updates = 0L

    private val slots = DiagnosticsLimits.SPEAKER_SLOTS
    /**
     * -1 marks a free slot, both for slotFor and for speakers.
     */
    private val sessions = IntArray(slots) { -1 }
    private val lastNanos = LongArray(slots)
    private val meters = Array(slots) { LevelMeter() }
    private val available = IntArray(slots)
    private val concealed = IntArray(slots)
    private val errors = IntArray(slots)
    private val lost = IntArray(slots)
    private val late = IntArray(slots)

    /**
     * Only the mix meter is reset here. Slot counters, slot meters and timestamps keep their
     * values, but with every session at -1 they are hidden until a slot is claimed again.
     */
    fun reset() {
        mixMeter.reset()
        sessions.fill(-1)
        latencyMs = Float.NaN
        mixes = 0
        updates++
    }

    fun onMix(played: Boolean, underruns: Int, trackFrames: Int, activeSpeakers: Int) {
        this.played = played
        this.underruns = underruns
        this.trackFrames = trackFrames
        this.activeSpeakers = activeSpeakers
        mixes++
    }

    /** The slot for a session, reclaiming one that is empty or unused for over a second. */
    fun slotFor(session: Int, nowNanos: Long): Int {
        // Scanning runs to the end, so a slot already held by the session wins over an earlier
        // free one. For example, if slot 0 is stale and slot 3 holds the session, the result is 3.
        var free = -1
        for (i in 0 until slots) {
            if (sessions[i] == session) return i
            // A slot is reusable when empty or idle for over 1 s. For example, last update at 0 ns
            // and now at 1_500_000_000 ns gives a difference of 1.5e9, which is over the limit.
            if (free < 0 && (sessions[i] == -1 || nowNanos - lastNanos[i] > 1_000_000_000L)) free =
                i
        }
        if (free >= 0) {
            sessions[free] = session
            meters[free].reset()
        }
        // This is -1 when every slot holds a session heard from within the last second, and
        // callers must check for that before indexing.
        return free
    }

    fun speakerMeter(slot: Int): LevelMeter = meters[slot]

    fun update(slot: Int, nowNanos: Long, speech: AudioOutputSpeech) {
        lastNanos[slot] = nowNanos
        available[slot] = speech.lastAvailablePackets
        concealed[slot] = speech.concealedFrames
        errors[slot] = speech.decodeErrors
        lost[slot] = speech.lostPackets
        late[slot] = speech.latePackets
        updates++
    }

    fun reading(): PlaybackReading? {
        if (mixes == 0L) return null
        return PlaybackReading(
            played = played,
            mixRmsDbfs = mixMeter.rmsDbfs,
            mixPeakDbfs = mixMeter.peakDbfs,
            mixPeakHoldDbfs = mixMeter.peakHoldDbfs,
            mixClippedSamples = mixMeter.clippedSamples,
            underruns = underruns,
            trackBufferFrames = trackFrames,
            outputLatencyMs = latencyMs.takeIf { !it.isNaN() },
            activeSpeakers = activeSpeakers,
        )
    }

    fun speakers(nowNanos: Long, recording: ArmedRecording?): List<SpeakerReading> {
        if (updates == 0L) return emptyList()
        val out = ArrayList<SpeakerReading>(slots)
        for (i in 0 until slots) {
            val session = sessions[i]
            // Uses the same one-second cutoff as slotFor, so any slot reported here cannot yet be
            // reclaimed.
            if (session == -1 || nowNanos - lastNanos[i] > 1_000_000_000L) continue
            val routed = recording?.slotOf(session)
            out +=
                SpeakerReading(
                    session = session,
                    // A negative slot means the session has no track.
                    track = routed?.takeIf { it >= 0 }?.let { it + 1 },
                    availablePackets = available[i],
                    concealedFrames = concealed[i],
                    decodeErrors = errors[i],
                    lostPackets = lost[i],
                    latePackets = late[i],
                    rmsDbfs = meters[i].rmsDbfs,
                    peakDbfs = meters[i].peakDbfs,
                )
        }
        return out
    }
}
