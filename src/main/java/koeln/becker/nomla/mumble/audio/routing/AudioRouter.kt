package koeln.becker.nomla.mumble.audio.routing

import android.media.AudioDeviceInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Routes voice to the device the user chose, or leaves it to the platform, while [engage]d, and
 * publishes the [route]. A choice the platform refuses is reported to [onRefused]; every change
 * of the route goes to [onChanged]. Used on the main thread.
 */
class AudioRouter(
    private val devices: CommunicationDevices,
    private val onRefused: () -> Unit,
    private val onChanged: (route: Int?) -> Unit,
) {
    private val mutableRoute = MutableStateFlow<Int?>(null)

    /** The `AudioDeviceInfo.TYPE_*` voice goes to; null while not engaged or undecided. */
    val route: StateFlow<Int?> = mutableRoute.asStateFlow()

    /** The id of the device the user chose; null leaves the choice to the platform. */
    private var choice: Int? = null

    private var engaged = false

    /** Routes to the device [id] from now on, until [forgetChoice]. */
    fun choose(id: Int) {
        choice = id
        apply()
    }

    /** Leaves the device to the platform again. */
    fun forgetChoice() {
        choice = null
        apply()
    }

    /** Starts routing voice. */
    fun engage() {
        engaged = true
        apply()
    }

    /** Stops routing voice and gives the device back to the platform. */
    fun disengage() {
        if (!engaged) return
        engaged = false
        devices.clearCommunicationDevice()
        publish()
    }

    /** The platform's devices changed. */
    fun onDevicesChanged() = publish()

    private fun apply() {
        if (!engaged) return
        val id = choice
        if (id == null) {
            devices.clearCommunicationDevice()
        } else if (!devices.setCommunicationDevice(id)) {
            onRefused()
        }
        publish()
    }

    private fun publish() {
        val type = if (engaged) devices.current?.type else null
        if (type == mutableRoute.value) return
        mutableRoute.value = type
        onChanged(type)
    }

    companion object {
        /** Bluetooth device types. */
        val BLUETOOTH: Set<Int> = setOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_HEARING_AID,
        )

        /** Device types on a cable. */
        val WIRED: Set<Int> = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_LINE_ANALOG,
        )
    }
}
