package koeln.becker.nomla.mumble.diagnostics.export

import koeln.becker.nomla.mumble.diagnostics.CapturedTrack
import koeln.becker.nomla.mumble.diagnostics.FrozenPcm

/**
 * Assembles the captured-stage [FrozenPcm] records into per-rate [CapturedTrack]s spanning the marker
 * window. Records are placed by their capture instant's nearest 10 ms slot; a change of sample rate
 * starts a new track, so no frames are dropped if rates mix.
 */
object TrackAssembler {
    private const val NANOS_PER_SECOND = 1_000_000_000L
    private const val SLOTS_PER_SECOND = 100L

    /**
     * @param id base track id; multiple rates yield `id`, `id_2`, `id_3`, ….
     * @param frozen the ring contents, oldest record first.
     * @param t0Nanos window start, on the timebase of [FrozenPcm.nanos].
     * @param durationNanos window length; samples no record covers stay silent.
     * @param sendSide the flag set on every produced track.
     */
    fun assemble(id: String, frozen: FrozenPcm, t0Nanos: Long, durationNanos: Long, sendSide: Boolean): List<CapturedTrack> {
        val tracks = mutableListOf<CapturedTrack>()
        var current: CapturedTrack? = null
        var offset = 0
        for (record in 0 until frozen.frames) {
            val length = frozen.lengths[record]
            // The offset advances for every record, skipped ones included, because records sit
            // back to back in frozen.samples.
            val recordOffset = offset
            offset += length
            val sinceStart = frozen.nanos[record] - t0Nanos
            // Only records inside [t0, t0 + duration) are placed.
            if (sinceStart < 0 || sinceStart >= durationNanos) continue
            val rate = frozen.rates[record]
            // A rate change starts a new track; switching back to an earlier rate starts another
            // track rather than reusing the old one.
            val track = current?.takeIf { it.sampleRate == rate } ?: CapturedTrack(
                id = if (tracks.isEmpty()) id else "${id}_${tracks.size + 1}",
                sampleRate = rate,
                samples = ShortArray((rate.toLong() * durationNanos / NANOS_PER_SECOND).toInt()),
                sendSide = sendSide,
            ).also {
                tracks += it
                current = it
            }
            val slotNanos = NANOS_PER_SECOND / SLOTS_PER_SECOND
            // Rounds to the nearest 10 ms slot: 14.9 ms is slot 1 and 15 ms is slot 2.
            val slot = (sinceStart + slotNanos / 2) / slotNanos
            // Slot 3 at 48000 Hz starts at sample 1440.
            val at = (rate * slot / SLOTS_PER_SECOND).toInt()
            // A record running past the window end is cut short; a start at or past the end copies
            // nothing.
            val fit = length.coerceAtMost(track.samples.size - at)
            if (fit > 0) frozen.samples.copyInto(track.samples, at, recordOffset, recordOffset + fit)
        }
        return tracks
    }
}
