/*
 * Checks that Settings keeps values in SharedPreferences and that its change flow reports writes
 * made elsewhere to the default preferences. The second test starts collecting before it writes,
 * because a SharedPreferences listener hears only changes made after it is registered.
 */
package koeln.becker.nomla

import androidx.core.content.edit
import androidx.preference.PreferenceManager
import koeln.becker.nomla.mumble.audio.TransmitMode
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aWrittenSettingReadsBackFromANewInstance() {
        // The second instance shares only the stored preferences with the first, so the value must
        // have been written through.
        Settings(context).defaultUsername = "Ana"
        assertEquals("Ana", Settings(context).defaultUsername)
    }

    @Test
    fun aChangeOnThePreferenceScreenReachesAChangesCollector() = runBlocking {
        val settings = Settings(context)
        // UNDISPATCHED runs the collector on this thread up to its first suspension before async
        // returns.
        val changed = async(start = CoroutineStart.UNDISPATCHED) {
            settings.changes(Settings.USE_TTS, Settings.INPUT_METHOD).first()
        }
        // Lets the flow register its listener.
        yield()
        // The preference screen writes the default SharedPreferences under the same key.
        PreferenceManager.getDefaultSharedPreferences(context).edit {
            putString(Settings.INPUT_METHOD.key, TransmitMode.PUSH_TO_TALK.preferenceValue)
        }
        // The flow emits the key that changed; withTimeout fails the test after 5 s instead of
        // blocking forever if nothing arrives.
        assertEquals(Settings.INPUT_METHOD.key, withTimeout(TIMEOUT_MS) { changed.await() })
        assertEquals(TransmitMode.PUSH_TO_TALK, settings.transmitMode)
    }

    private companion object {
        const val TIMEOUT_MS = 5_000L
    }
}
