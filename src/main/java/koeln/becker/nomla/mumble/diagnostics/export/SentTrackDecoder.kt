package koeln.becker.nomla.mumble.diagnostics.export

import koeln.becker.nomla.mumble.audio.native_.OpusDecoderApi
import koeln.becker.nomla.mumble.audio.native_.OpusDecoderNative
import koeln.becker.nomla.mumble.diagnostics.CapturedTrack
import koeln.becker.nomla.mumble.diagnostics.FrozenPackets
import koeln.becker.nomla.mumble.diagnostics.SendStage
import kotlin.math.max
import kotlin.math.min

/**
 * Decodes the Sent stage for export: the [FrozenPackets] Opus payloads, re-decoded into 48 kHz mono
 * with a fresh decoder per call.
 *
 * @property opus the decoder API, resolved on first use so the native library loads only when
 *   something is decoded; injectable so tests can substitute it.
 */
class SentTrackDecoder private constructor(
    private val opus: Lazy<OpusDecoderApi>,
) {
    /** Convenience constructor taking an already-available [OpusDecoderApi]. */
    constructor(api: OpusDecoderApi) : this(lazyOf(api))

    /** Production constructor; the native library loads on the first decode. */
    constructor() : this(lazy { OpusDecoderNative })

    /**
     * Decodes [packets] into a track of [durationNanos] at [RATE] Hz, each packet placed at its
     * capture instant relative to [t0Nanos].
     */
    fun decode(packets: FrozenPackets, t0Nanos: Long, durationNanos: Long): CapturedTrack {
        // A 2 s window gives 96000 samples; slots that no packet covers stay zero.
        val totalSamples = (RATE.toLong() * durationNanos / NANOS_PER_SECOND).toInt()
        val samples = ShortArray(totalSamples)
        if (packets.count > 0) decodeInto(samples, packets, t0Nanos)
        return CapturedTrack(SendStage.SENT.trackId, RATE, samples, sendSide = true)
    }

    private fun decodeInto(track: ShortArray, packets: FrozenPackets, t0Nanos: Long) {
        val api = opus.value
        val err = IntArray(1)
        val decoder = api.create(RATE, 1, err)
        // If the decoder cannot be created, the track stays all silence.
        if (decoder == 0L || err[0] < 0) return
        try {
            // One buffer, sized for the largest possible frame, is reused for every packet.
            val frame = FloatArray(MAX_PACKET_SAMPLES)
            for (slot in 0 until packets.count) {
                val length = packets.lengths[slot]
                // Empty packets and failed decodes are skipped and leave silence in their place.
                if (length <= 0) continue
                val samplesPerChannel = api.decodeFloat(
                    decoder, packets.bytes, packets.offsets[slot], length, frame, frame.size, 0,
                )
                if (samplesPerChannel <= 0) continue
                place(track, frame, samplesPerChannel, packets.nanos[slot] - t0Nanos)
            }
        } finally {
            // The decoder is destroyed even when a decode throws.
            api.destroy(decoder)
        }
    }

    /**
     * Writes one packet's decoded audio at its capture instant, clamped to the track. The timestamp
     * belongs to the packet's last 10 ms frame; the instant of its first frame is rounded to the
     * nearest frame slot.
     */
    private fun place(track: ShortArray, frame: FloatArray, samplesPerChannel: Int, sinceNanos: Long) {
        // Counts the 10 ms frames in the packet: 960 samples is 2. It is at least 1, so shorter
        // output is still placed.
        val frames = (samplesPerChannel / FRAME_SAMPLES).coerceAtLeast(1)
        val frameNanos = NANOS_PER_SECOND / FRAMES_PER_SECOND
        // The timestamp marks the packet's last frame. With 2 frames and 35 ms, the window starts
        // at 25 ms.
        val windowStart = sinceNanos - (frames - 1).toLong() * frameNanos
        // floorDiv keeps rounding correct for packets timed before t0. Continuing the example, (25
        // + 5) / 10 gives slot 3, which starts at sample 1440.
        val slot = Math.floorDiv(windowStart + frameNanos / 2, frameNanos)
        val at = slot * FRAME_SAMPLES
        // Decoded samples before the track start or past its end are dropped. A packet wholly
        // outside the track writes nothing.
        val firstDecoded = max(0L, -at).toInt()
        val lastDecoded = min(samplesPerChannel.toLong(), track.size - at).toInt()
        for (i in firstDecoded until lastDecoded) {
            // The output is scaled so 1.0 maps to 32767, and values beyond ±1 are clamped to the
            // Short range.
            track[(at + i).toInt()] = Math.round(frame[i] * FULL_SCALE).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    /** Decode constants. */
    private companion object {
        /** Decoded sample rate, in Hz. */
        const val RATE = 48000

        /** 10 ms frames per second. */
        const val FRAMES_PER_SECOND = 100

        /** Samples per channel in one 10 ms frame at [RATE]. */
        const val FRAME_SAMPLES = 480

        /** Nanoseconds per second, for the duration-to-sample conversion. */
        const val NANOS_PER_SECOND = 1_000_000_000L

        /** Largest frame the decoder can emit at [RATE] (120 ms), in samples per channel. */
        const val MAX_PACKET_SAMPLES = 5760

        /** PCM float-to-short scale. */
        const val FULL_SCALE = 32767f
    }
}
