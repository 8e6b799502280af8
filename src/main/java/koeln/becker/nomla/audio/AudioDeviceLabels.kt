package koeln.becker.nomla.audio

import android.content.res.Resources
import android.media.AudioDeviceInfo
import koeln.becker.nomla.R
import koeln.becker.nomla.mumble.audio.routing.AudioDeviceCategory
import koeln.becker.nomla.mumble.audio.routing.CommunicationDevice

/** Readable names for the devices voice can be routed to. */
object AudioDeviceLabels {
    /** The kind of [device]: speaker, earpiece, Bluetooth, USB, wired or other. */
    fun label(resources: Resources, device: CommunicationDevice): String =
        resources.getString(
            when {
                // USB devices count as wired for the echo canceller, but are named apart.
                device.type == AudioDeviceInfo.TYPE_USB_HEADSET || device.type == AudioDeviceInfo.TYPE_USB_DEVICE ->
                    R.string.audio_device_usb
                else -> when (AudioDeviceCategory.of(device.type)) {
                    AudioDeviceCategory.SPEAKER -> R.string.audio_device_speaker
                    AudioDeviceCategory.EARPIECE -> R.string.audio_device_earpiece
                    AudioDeviceCategory.BLUETOOTH -> R.string.audio_device_bluetooth
                    AudioDeviceCategory.WIRED -> R.string.audio_device_wired
                    AudioDeviceCategory.OTHER -> R.string.audio_device_other
                }
            },
        )
}
