package koeln.becker.nomla.mumble.diagnostics

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

import koeln.becker.nomla.mumble.audio.routing.CommunicationDevice

/**
 * One snapshot of the current audio route: the communication device, the stream volume and the
 * audio mode.
 */
public data class RouteInfo(
    /** The communication device's type, or null when there is no device. */
    val deviceType: Int?,
    val productName: String?,
    val streamVolume: Int,
    val streamMaxVolume: Int,
    val audioMode: Int,
) {
    companion object {
        /** Bluetooth device types, whose names are not reported. */
        private val BLUETOOTH_TYPES = setOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_BLE_BROADCAST,
            AudioDeviceInfo.TYPE_HEARING_AID,
        )

        /**
         * Volume and mode are read on each call. With no device, deviceType and productName are
         * null and the media stream is used.
         */
        public fun current(
            context: Context,
            device: CommunicationDevice?,
            // The call stream while a communication device is set, media otherwise.
            stream: Int = if (device != null) AudioManager.STREAM_VOICE_CALL
            else AudioManager.STREAM_MUSIC,
        ): RouteInfo {
            val am = context.getSystemService(AudioManager::class.java)
            // Volume and maximum come from the same stream, so streamVolume is always on the
            // streamMaxVolume scale.
            return RouteInfo(
                deviceType = device?.type,
                productName = device?.let(::productNameOf),
                streamVolume = am.getStreamVolume(stream),
                streamMaxVolume = am.getStreamMaxVolume(stream),
                audioMode = am.mode,
            )
        }

        /** The device's name to report, or null for Bluetooth devices and empty names. */
        internal fun productNameOf(device: CommunicationDevice): String? {
            // This is checked before the name, so Bluetooth devices never report a name, even a
            // non-empty one.
            if (device.type in BLUETOOTH_TYPES) return null
            return device.name.ifEmpty { null }
        }
    }
}
