package koeln.becker.nomla.diagnostics

import koeln.becker.nomla.R
import koeln.becker.nomla.mumble.diagnostics.CapturedTrack
import koeln.becker.nomla.mumble.diagnostics.DiagnosticCapture
import koeln.becker.nomla.mumble.diagnostics.TelemetryTable

object TrackRows {
    const val MIX_TRACK_ID = "7_mix"
    const val SPEAKER_PREFIX = "speaker_"

    internal const val WAVEFORM_COLUMNS = 512
    private const val FULL_SCALE = 32768f
    const val PACKET_GAP_MS = 60.0
    private const val FRAME_MS = 10.0
    private const val HALF = 0.5f
    private const val RECEIVED = 1f
    private const val PLAYBACK_LATER = 2
    private const val SPEAKER_SLOTS = 4

    /** Audio rows in display order, followed by the telemetry lanes. */
    fun build(capture: DiagnosticCapture): List<TrackRow> =
        ordered(capture.tracks).map { TrackRow.Audio(it, peaks(it.samples, WAVEFORM_COLUMNS)) } + lanes(capture)

    /** Transmitted tracks on top, then the other tracks, the received mix last; ties are ordered by id. */
    fun ordered(tracks: List<CapturedTrack>): List<CapturedTrack> = tracks.sortedWith(
        compareBy({ if (it.sendSide) 0 else if (it.id == MIX_TRACK_ID) PLAYBACK_LATER else 1 }, { it.id }),
    )

    /** Min/max per column ([min0,max0,min1,max1,…], full-scale), so short transients survive the downsampling. */
    fun peaks(samples: ShortArray, columns: Int): FloatArray {
        val out = FloatArray(2 * columns)
        // No samples leaves every column at 0, which draws a flat line.
        if (samples.isEmpty()) return out
        for (column in 0 until columns) {
            // Long keeps size times column from overflowing Int. With 1000 samples in 512 columns,
            // column 1 covers samples 1 until 3.
            val from = (samples.size.toLong() * column / columns).toInt()
            // With fewer samples than columns the range would be empty, so it is widened to one
            // sample and samples repeat across columns.
            val to = ((samples.size.toLong() * (column + 1) / columns).toInt())
                .coerceAtLeast(from + 1).coerceAtMost(samples.size)
            var minimum = Short.MAX_VALUE.toInt()
            var maximum = Short.MIN_VALUE.toInt()
            for (index in from until to) {
                val value = samples[index].toInt()
                if (value < minimum) minimum = value
                if (value > maximum) maximum = value
            }
            // -32768 maps to -1 and 32767 to just under 1.
            out[2 * column] = minimum / FULL_SCALE
            out[2 * column + 1] = maximum / FULL_SCALE
        }
        return out
    }

    /** The four lanes in fixed order: gate activity, underruns, packet gaps, transport changes. */
    fun lanes(capture: DiagnosticCapture): List<TrackRow.Lane> {
        val tables = capture.tables.associateBy { it.name }
        return listOf(
            TrackRow.Lane(R.string.debug_lane_gate, tables["frames"]?.gateSpans() ?: LongArray(0)),
            TrackRow.Lane(R.string.debug_lane_underruns, tables["playback"]?.underruns() ?: LongArray(0)),
            TrackRow.Lane(R.string.debug_lane_packet_gaps, tables["packets"]?.packetGaps() ?: LongArray(0)),
            TrackRow.Lane(R.string.debug_lane_transport, tables["network"]?.transportChanges() ?: LongArray(0)),
        )
    }

    /** Consecutive open frames merge into one [start, end] span; the extra pass at [rows] closes a trailing span. */
    private fun TelemetryTable.gateSpans(): LongArray {
        val vadOpen = column("vad_open") ?: return LongArray(0)
        val output = ArrayList<Long>()
        // -1 means no open span, so frame times must not be negative.
        var start = -1.0
        for (row in 0..rows) {
            val open = (row < rows && vadOpen(row) > HALF)
            if (open && start < 0) start = time(row)
            if (!open && start >= 0) {
                output += start.toLong()
                // The span ends one frame after the last open frame: open frames at 0, 10 and 20
                // ms give [0, 30].
                output += (time(row - 1) + FRAME_MS).toLong()
                start = -1.0
            }
        }
        return output.toLongArray()
    }

    private fun TelemetryTable.underruns(): LongArray {
        val underruns = column("underruns") ?: return LongArray(0)
        return momentsWhere(underruns) { old, new -> new > old }
    }

    private fun TelemetryTable.transportChanges(): LongArray {
        val usingUdp = column("using_udp") ?: return LongArray(0)
        return momentsWhere(usingUdp) { old, new -> new != old }
    }

    /**
     * Gaps longer than [PACKET_GAP_MS] between consecutive received packets of the same speaker, unless the earlier
     * packet ended a transmission.
     */
    private fun TelemetryTable.packetGaps(): LongArray {
        val direction = column("direction") ?: return LongArray(0)
        val speakerColumn = column("speaker") ?: return LongArray(0)
        val terminatorColumn = column("terminator") ?: return LongArray(0)
        // Per speaker, the time of the last received packet and whether it ended a transmission.
        val lastBySpeaker = HashMap<Float, Pair<Double, Boolean>>()
        val output = ArrayList<Long>()
        for (row in 0 until rows) {
            val speaker = speakerColumn(row)
            if (direction(row) != RECEIVED || !isSlot(speaker)) continue
            val at = time(row)
            // put returns the earlier entry and stores this packet, so each gap lies between
            // neighbouring packets. Packets at 100 and 180 ms give the gap [100, 180].
            val previous = lastBySpeaker.put(speaker, at to (terminatorColumn(row) > HALF))
            if (previous != null && !previous.second && at - previous.first > PACKET_GAP_MS) {
                output += previous.first.toLong()
                output += at.toLong()
            }
        }
        return output.toLongArray()
    }

    /** Whether the value is a whole speaker slot number from 1 to [SPEAKER_SLOTS]. */
    private fun isSlot(talker: Float): Boolean {
        val slot = talker.toInt()
        // The equality rejects fractions such as 2.5, which toInt would cut to 2.
        return slot in 1..SPEAKER_SLOTS && talker == slot.toFloat()
    }
}
