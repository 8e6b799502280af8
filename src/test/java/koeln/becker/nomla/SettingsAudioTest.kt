/*
 * Checks how Settings turns raw preference values into the voice-activity thresholds and the
 * RNNoise limit a call uses. The test writes the same default SharedPreferences the settings
 * screen writes and reads back through one Settings instance. Every assertion comes after a store,
 * so Settings has to read the preferences on each access and not keep values from when it was
 * built.
 */
package koeln.becker.nomla

import androidx.core.content.edit
import androidx.preference.PreferenceManager
import koeln.becker.nomla.mumble.audio.capture.RnnoisePreprocessor
import koeln.becker.nomla.mumble.audio.capture.VadMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The audio settings as the settings screen stores them and a call runs them. */
@RunWith(RobolectricTestRunner::class)
class SettingsAudioTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = Settings(context)

    /**
     * The KTX edit applies without committing, but SharedPreferences updates its in-memory values
     * at once, so the next read already sees them.
     */
    private fun store(edit: android.content.SharedPreferences.Editor.() -> Unit) =
        PreferenceManager.getDefaultSharedPreferences(context).edit(action = edit)

    @Test
    fun eachGateOpensAtItsOwnThresholdAndNeverClosesAboveIt() {
        store {
            // Stored as percent: 30 reads back below as 0.3 and 80 as 0.8.
            putInt(Settings.VAD_START.key, 30)
            putInt(Settings.VAD_STOP.key, 70)
            putInt(Settings.DETECTION_THRESHOLD.key, 80)
        }
        // The amplitude gate's stop above its start closes where it opens.
        assertEquals(0.3f, settings.vad.startThreshold)
        assertEquals(0.3f, settings.vad.stopThreshold)

        store { putString(Settings.VAD_MODE.key, VadMode.PROBABILITY.preferenceValue) }
        assertEquals(VadMode.PROBABILITY, settings.vad.mode)
        assertEquals(0.8f, settings.vad.startThreshold)
        // The default distance below the start: 0.5 to 0.4.
        assertEquals(0.7f, settings.vad.stopThreshold, 1e-6f)
    }

    @Test
    fun theTopOfTheRnnoiseSliderSetsNoLimit() {
        assertEquals(RnnoisePreprocessor.UNLIMITED, settings.audio.rnnoiseAttenuationLimitDb)
        // A raw key, not a Settings constant; a stored 20 reads back as a 20 dB limit.
        store { putInt("rnnoiseStrength", 20) }
        assertEquals(20f, settings.audio.rnnoiseAttenuationLimitDb)
    }
}
