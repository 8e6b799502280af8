package koeln.becker.nomla.mumble.audio.native_

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/** Echo cancellation and noise suppression: one 10 ms frame through each native processor. */
class CapturePreprocessNativeTest {

    private fun frame() = ShortArray(FRAME) { (AMPLITUDE * sin(2 * PI * TONE_HZ * it / RATE)).roundToInt().toShort() }

    @Test
    fun webRtcApmProcessesARenderAndACaptureFrame() {
        val apm = WebRtcApmNative.create(RATE, true, true, 1, true, true, null)
        assertNotEquals(0L, apm)
        try {
            assertEquals(0, WebRtcApmNative.processRender(apm, frame()))
            assertEquals(0, WebRtcApmNative.processCapture(apm, frame()))
            val level = WebRtcApmNative.lastCaptureLevelDbfs(apm)
            assertTrue("level $level", level > SILENCE_DBFS && level < 0f)
        } finally {
            WebRtcApmNative.destroy(apm)
        }
    }

    @Test
    fun speexPreprocessorDenoisesAFrameAndRatesItsVoice() {
        val state = SpeexPreprocessNative.init(FRAME, RATE)
        assertNotEquals(0L, state)
        val value = intArrayOf(1)
        try {
            assertEquals(0, SpeexPreprocessNative.ctlInt(state, SPEEX_PREPROCESS_SET_DENOISE, value))
            assertTrue(SpeexPreprocessNative.run(state, frame()) in 0..1)
            assertEquals(0, SpeexPreprocessNative.ctlInt(state, SPEEX_PREPROCESS_GET_PROB, value))
        } finally {
            SpeexPreprocessNative.destroy(state)
        }
        assertTrue("probability ${value[0]}%", value[0] in 0..100)
    }

    @Test
    fun rnnoiseStandInRatesAFrame() {
        val handle = RnnoiseNative.create()
        assertNotEquals(0L, handle)
        try {
            val probability = RnnoiseNative.processFrame(handle, frame())
            assertTrue("probability $probability", probability in 0f..1f)
        } finally {
            RnnoiseNative.destroy(handle)
        }
    }

    private companion object {
        const val RATE = 48000
        const val FRAME = 480
        const val TONE_HZ = 440.0
        const val AMPLITUDE = 8000.0
        const val SILENCE_DBFS = -120f
        /** speex_preprocess.h request numbers. */
        const val SPEEX_PREPROCESS_SET_DENOISE = 0
        const val SPEEX_PREPROCESS_GET_PROB = 45
    }
}
