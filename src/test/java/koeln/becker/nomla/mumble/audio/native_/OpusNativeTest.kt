package koeln.becker.nomla.mumble.audio.native_

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Talk and listen: a tone through the Opus encoder and decoder of nomla_native. */
class OpusNativeTest {

    @Test
    fun aSineKeepsItsFrequencyAndLevelThroughEncodeAndDecode() {
        val error = IntArray(1)
        val encoder = OpusEncoderNative.create(RATE, 1, OpusEncoderNative.OPUS_APPLICATION_VOIP, error)
        assertTrue("encoder error ${error[0]}", encoder != 0L && error[0] == 0)
        val decoder = OpusDecoderNative.create(RATE, 1, error)
        assertTrue("decoder error ${error[0]}", decoder != 0L && error[0] == 0)
        val input = ShortArray(FRAMES * FRAME) { (AMPLITUDE * sin(2 * PI * TONE_HZ * it / RATE)).roundToInt().toShort() }
        val output = FloatArray(input.size)
        try {
            assertEquals(0, OpusEncoderNative.ctlSetInt(encoder, OpusEncoderNative.OPUS_SET_BITRATE_REQUEST, BITRATE))
            val packet = ByteArray(MAX_PACKET)
            val pcm = FloatArray(FRAME)
            for (frame in 0 until FRAMES) {
                val bytes = OpusEncoderNative.encode(encoder, input.copyOfRange(frame * FRAME, (frame + 1) * FRAME), FRAME, packet, packet.size)
                assertTrue("encode error $bytes", bytes > 0)
                assertEquals(FRAME, OpusDecoderNative.decodeFloat(decoder, packet, 0, bytes, pcm, FRAME, 0))
                pcm.copyInto(output, frame * FRAME)
            }
        } finally {
            OpusEncoderNative.destroy(encoder)
            OpusDecoderNative.destroy(decoder)
        }

        // The first frames carry the codec's delay and settling; the rest is compared.
        val decoded = output.copyOfRange(SETTLE_FRAMES * FRAME, output.size).map { it * FULL_SCALE }
        val rising = decoded.zipWithNext().count { (a, b) -> a < 0 && b >= 0 }
        assertEquals(TONE_HZ, rising.toDouble() * RATE / decoded.size, 2.0)
        val inputRms = rms(input.drop(SETTLE_FRAMES * FRAME).map { it.toDouble() })
        val outputRms = rms(decoded.map { it.toDouble() })
        assertEquals(0.0, 20 * log10(outputRms / inputRms), 1.0)
    }

    private fun rms(samples: List<Double>) = sqrt(samples.sumOf { it * it } / samples.size)

    private companion object {
        const val RATE = 48000
        /** 20 ms frames. */
        const val FRAME = 960
        const val FRAMES = 50
        const val SETTLE_FRAMES = 5
        const val TONE_HZ = 1000.0
        /** About -12 dBFS. */
        const val AMPLITUDE = 8000.0
        const val FULL_SCALE = 32768f
        const val BITRATE = 64000
        const val MAX_PACKET = 1275
    }
}
