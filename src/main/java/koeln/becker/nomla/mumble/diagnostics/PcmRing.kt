package koeln.becker.nomla.mumble.diagnostics

import kotlin.ranges.coerceIn

/**
 * Buffer for exact PCM frames between two telemetry snapshots.
 *
 * <p>A writer that finds the buffer full counts an [overflowFrames] and writes nothing.
 */
internal class PcmRing(
    private val capacityFrames: Int,
    /** Longest frame this ring accepts; a longer one is an [overflowFrames]. */
    private val maxFrameSamples: Int,
) {
    @Volatile private var frames = 0
    private var samples = 0
    private val nanos = LongArray(capacityFrames)
    private val rates = IntArray(capacityFrames)
    private val lengths = IntArray(capacityFrames)
    /**
     * Every frame has room for maxFrameSamples, so hasRoom only needs to check the frame count.
     * For example, 50 frames of up to 960 samples reserve 48,000 shorts.
     */
    private val data = ShortArray(capacityFrames * maxFrameSamples)

    @Volatile var overflowFrames = 0
        private set

    /** Appends one frame and returns whether it was written. */
    fun write(source: ShortArray, length: Int, sampleRate: Int, nanos: Long): Boolean {
        if (!hasRoom(length)) return false
        source.copyInto(data, samples, 0, length)
        return commit(length, sampleRate, nanos)
    }

    /** Appends one frame of silence. */
    fun writeSilence(length: Int, sampleRate: Int, nanos: Long): Boolean {
        if (!hasRoom(length)) return false
        data.fill(0.toShort(), samples, samples + length)
        return commit(length, sampleRate, nanos)
    }

    /** Appends one float frame, scaled and clamped to 16-bit PCM. */
    fun writeFloat(source: FloatArray, length: Int, nanos: Long): Boolean {
        if (!hasRoom(length)) return false
        for (i in 0 until length) {
            // 0.5 scales to 16384 after rounding. 1.2 gives 39320, which is clamped to 32767.
            val scaled = Math.round(source[i] * SHORT_MAX)
            data[samples + i] = scaled.coerceIn(-32768, 32767).toShort()
        }
        // Float frames are always tagged 48 kHz, whatever rate they were produced at.
        return commit(length, FLOAT_RATE, nanos)
    }

    fun freeze(): FrozenPcm {
        // The copy covers exactly the first n frames, so its size is the sum of their lengths
        // rather than the non-volatile samples counter.
        val n = frames
        return FrozenPcm(
            nanos.copyOf(n),
            rates.copyOf(n),
            lengths.copyOf(n),
            data.copyOf(lengths.sumFirst(n)),
            n,
        )
    }

    private fun hasRoom(length: Int): Boolean {
        if (frames >= capacityFrames || length < 0 || length > maxFrameSamples) {
            overflowFrames++
            return false
        }
        return true
    }

    private fun commit(length: Int, sampleRate: Int, nanos: Long): Boolean {
        val frame = frames
        this.nanos[frame] = nanos
        rates[frame] = sampleRate
        lengths[frame] = length
        samples += length
        // The frame count is written last, so freeze never counts a frame whose samples and
        // metadata are not yet set.
        frames = frame + 1
        return true
    }

    private companion object {
        /** Sample rate of frames written as floats. */
        const val FLOAT_RATE = 48_000

        /** PCM16 full scale. */
        const val SHORT_MAX = 32767f

        fun IntArray.sumFirst(count: Int): Int {
            var sum = 0
            for (i in 0 until count) sum += this[i]
            return sum
        }
    }
}
