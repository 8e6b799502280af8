package koeln.becker.nomla.mumble.audio.capture

import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.pow
import kotlin.math.roundToInt

/** The amplitude gate: opens at the start threshold, stays above the stop threshold, then holds. */
class VoiceActivityDetectorTest {

    private fun frame(dbfs: Double) = ShortArray(480) { (32768 * 10.0.pow(dbfs / 20)).roundToInt().toShort() }

    @Test
    fun theGateOpensAtTheStartStaysAboveTheStopAndHoldsForTheHangover() {
        // Start at 0.5 is -34.2 dBFS, stop at 0.4 is -36.3 dBFS; 50 ms hold is 5 frames.
        val gate = VoiceActivityDetector(VadConfig(holdMs = 50))
        val between = frame(-35.0)
        val decisions = listOf(between, frame(-20.0), between) + List(7) { frame(-50.0) } + between
        assertEquals(
            listOf(false, true, true, true, true, true, true, true, false, false, false),
            decisions.map { gate.isVoice(it, it.size, null) },
        )
    }
}
