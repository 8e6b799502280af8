/*
 * Checks that AudioDeviceLabels gives each of six device types a label that is not blank and
 * differs from the others. Every device carries the same name, "Headset", so the labels can differ
 * only by type.
 */
package koeln.becker.nomla.audio

import android.media.AudioDeviceInfo
import koeln.becker.nomla.mumble.audio.routing.CommunicationDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioDeviceLabelsTest {

    @Test
    fun eachKindOfCommunicationDeviceHasALabelOfItsOwn() {
        val resources = RuntimeEnvironment.getApplication().resources
        val types = listOf(
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BUS,
        )
        // The type is passed for both numeric arguments.
        val labels = types.map { AudioDeviceLabels.label(resources, CommunicationDevice(it, it, "Headset")) }

        // The distinct non-blank labels must number six, one per type; a blank or a duplicate
        // lowers the count, and the message prints every label.
        assertEquals(labels.toString(), types.size, labels.filter { it.isNotBlank() }.distinct().size)
    }
}
