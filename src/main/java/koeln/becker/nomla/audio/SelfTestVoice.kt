package koeln.becker.nomla.audio

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteOrder
import java.nio.ShortBuffer
import koeln.becker.nomla.R

/**
 * The self-test reference voice: the double-talk clip decoded to 48 kHz PCM16, keeping
 * only the first channel.
 */
object SelfTestVoice {
    // Initial capacity of the decode buffer; a longer clip only costs an extra doubling.
    private const val INITIAL_SECONDS = 24
    private const val RATE = 48_000
    private const val TIMEOUT_US = 10_000L

    /**
     * Decodes [clip] (default: [R.raw.double_talk_voice]) into PCM16 samples — channel
     * one when more than one. Bundled mono 48 kHz passes through unchanged; the function
     * does not resample.
     *
     * @throws IOException if the clip has no decodable audio, names another rate, or the
     *   platform fails mid-decode.
     */
    @Throws(IOException::class)
    fun decode(
        context: Context,
        clip: Int = R.raw.double_talk_voice,
    ): ShortArray {
        val extractor = MediaExtractor()
        try {
            // The extractor does not need the descriptor after setDataSource returns, so it is
            // closed right away.
            context.resources.openRawResourceFd(clip).use { descriptor ->
                extractor.setDataSource(
                    descriptor.fileDescriptor,
                    descriptor.startOffset,
                    descriptor.length,
                )
            }
            val trackIndex =
                (0 until extractor.trackCount).firstOrNull { index ->
                    extractor
                        .getTrackFormat(index)
                        .getString(MediaFormat.KEY_MIME)
                        ?.startsWith("audio/") ?: false
                } ?: throw IOException("no audio track in the test voice")
            extractor.selectTrack(trackIndex)
            return decodeTrack(extractor, extractor.getTrackFormat(trackIndex))
        } finally {
            extractor.release()
        }
    }

    private fun decodeTrack(
        extractor: MediaExtractor,
        format: MediaFormat,
    ): ShortArray {
        val codec = MediaCodec.createDecoderByType(requireNotNull(format.getString(MediaFormat.KEY_MIME)))
        // The track's channel count applies until an output format change replaces it.
        val output = Output(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
        try {
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            // Draining continues after the end of input is queued, because decoded output lags
            // input; the loop ends only at the output's end of stream.
            do {
                if (!inputDone) {
                    inputDone = feed(extractor, codec)
                }
            } while (!drain(codec, info, output))
        } catch (cause: IllegalStateException) {
            throw IOException("the platform could not decode the test voice", cause)
        } finally {
            codec.release()
        }
        return output.toArray()
    }

    /** Queues the next sample; returns true once the clip's end is queued. */
    private fun feed(
        extractor: MediaExtractor,
        codec: MediaCodec,
    ): Boolean {
        val slot = codec.dequeueInputBuffer(TIMEOUT_US)
        if (slot < 0) return false
        val buffer = requireNotNull(codec.getInputBuffer(slot))
        val size = extractor.readSampleData(buffer, 0)
        val end = size < 0
        if (end) {
            codec.queueInputBuffer(slot, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        } else {
            codec.queueInputBuffer(slot, 0, size, extractor.sampleTime, 0)
            extractor.advance()
        }
        return end
    }

    /** Takes one decoder event; returns true at the output's end of stream. */
    private fun drain(
        codec: MediaCodec,
        info: MediaCodec.BufferInfo,
        output: Output,
    ): Boolean {
        when (val status = codec.dequeueOutputBuffer(info, TIMEOUT_US)) {
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                output.setFormat(codec.outputFormat)
            }

            in 0..Int.MAX_VALUE -> {
                if (take(codec, status, info, output)) return true
            }
        }
        return false
    }

    /** Appends one output buffer's first channel; returns whether it ended the stream. */
    private fun take(
        codec: MediaCodec,
        slot: Int,
        info: MediaCodec.BufferInfo,
        output: Output,
    ): Boolean {
        val buffer =
            requireNotNull(codec.getOutputBuffer(slot))
                .order(ByteOrder.nativeOrder())
                .apply {
                    // asShortBuffer covers only the bytes from position to limit, so both must be
                    // set first to skip the offset and any stale bytes.
                    position(info.offset)
                    limit(info.offset + info.size)
                }.asShortBuffer()
        output.addFirstChannel(buffer)
        // The buffer goes back to the codec only after its samples are copied out.
        codec.releaseOutputBuffer(slot, false)
        return info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
    }

    private class Output(
        private var channels: Int,
    ) {
        /**
         * 24 × 48,000 gives 1,152,000 shorts.
         */
        private var data = ShortArray(INITIAL_SECONDS * RATE)
        private var size = 0

        fun setFormat(format: MediaFormat) {
            val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            // This rate check runs only on an output format change, and its IOException passes the
            // IllegalStateException catch while the finally still releases the codec.
            if (rate != RATE) throw IOException("the test voice decodes at $rate Hz, not $RATE")
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        }

        /** Appends channel one, striding over the rest. */
        fun addFirstChannel(samples: ShortBuffer) {
            // Only whole frames are taken; a trailing partial frame is dropped. With two channels
            // and five shorts left, two samples are appended and the last short is skipped.
            while (samples.remaining() >= channels) {
                if (size == data.size) data = data.copyOf(data.size * 2)
                data[size++] = samples.get()
                repeat(channels - 1) { samples.get() }
            }
        }

        fun toArray(): ShortArray = data.copyOf(size)
    }
}
