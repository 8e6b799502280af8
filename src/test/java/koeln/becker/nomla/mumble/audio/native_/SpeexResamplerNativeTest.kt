package koeln.becker.nomla.mumble.audio.native_

import org.junit.Assert.assertEquals
import org.junit.Test

/** Talk: the capture rate converted by SpeexDSP's resampler in nomla_native. */
class SpeexResamplerNativeTest {

    @Test
    fun aSecondAt48kHzBecomesASecondAt16kHz() {
        val error = IntArray(1)
        val state = SpeexResamplerNative.init(1, 48000, 16000, QUALITY, error)
        assertEquals(0, error[0])
        val inLen = intArrayOf(48000)
        val outLen = intArrayOf(48000)
        try {
            assertEquals(0, SpeexResamplerNative.processInt(state, 0, ShortArray(48000), inLen, ShortArray(48000), outLen))
        } finally {
            SpeexResamplerNative.destroy(state)
        }
        assertEquals(48000, inLen[0])
        assertEquals(16000.0, outLen[0].toDouble(), 2.0)
    }

    private companion object {
        /** Speex's default quality, 0..10. */
        const val QUALITY = 4
    }
}
