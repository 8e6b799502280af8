package koeln.becker.nomla.mumble.diagnostics.export

import java.io.IOException
import java.io.OutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Writes 16-bit PCM mono WAV streams. */
object WavWriter {
    private const val BITS_PER_SAMPLE: Short = 16
    private const val BYTES_PER_SAMPLE = 2

    private const val CHANNELS: Short = 1

    /** Samples written per output block. */
    private const val CHUNK_SAMPLES = 4096

    /** Size of the "fmt " chunk body. */
    private const val FMT_CHUNK_BYTES = 16

    private const val FORMAT_PCM: Short = 1

    /** Canonical 44-byte header of the PCM WAV profile. */
    private const val HEADER_BYTES = 44

    /** RIFF chunk size beyond the data bytes: the header following the RIFF size field. */
    private const val RIFF_SIZE_BEYOND_DATA = 36

    /** Writes one PCM16-mono WAV stream ([sampleRate] Hz) holding [samples]. */
    @Throws(IOException::class)
    fun write(out: OutputStream, samples: ShortArray, sampleRate: Int) {
        // 1000 samples make 2000 data bytes.
        val dataBytes = samples.size * BYTES_PER_SAMPLE
        // The header is little-endian as RIFF requires. With 2000 data bytes the RIFF size is
        // 2036, and the byte rate is the sample rate times 2.
        val header = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            .put(ascii("RIFF")).putInt(dataBytes + RIFF_SIZE_BEYOND_DATA).put(ascii("WAVE"))
            .put(ascii("fmt ")).putInt(FMT_CHUNK_BYTES).putShort(FORMAT_PCM).putShort(CHANNELS)
            .putInt(sampleRate).putInt(sampleRate * CHANNELS * BYTES_PER_SAMPLE)
            .putShort((CHANNELS * BYTES_PER_SAMPLE).toShort()).putShort(BITS_PER_SAMPLE)
            .put(ascii("data")).putInt(dataBytes)
        out.write(header.array())
        val chunk = ByteBuffer.allocate(CHUNK_SAMPLES * BYTES_PER_SAMPLE).order(ByteOrder.LITTLE_ENDIAN)
        var cursor = 0
        while (cursor < samples.size) {
            val count = minOf(CHUNK_SAMPLES, samples.size - cursor)
            (chunk as Buffer).clear()
            // The short view writes little-endian into the same backing array that chunk.array()
            // returns.
            chunk.asShortBuffer().put(samples, cursor, count)
            // Only count * 2 bytes are written, so a short final block adds no stale bytes.
            out.write(chunk.array(), 0, count * BYTES_PER_SAMPLE)
            cursor += count
        }
    }

    /**
     * Each tag is four ASCII bytes.
     */
    private fun ascii(tag: String) = tag.toByteArray(Charsets.US_ASCII)
}
