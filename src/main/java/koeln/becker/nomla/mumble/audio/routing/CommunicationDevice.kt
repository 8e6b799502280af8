package koeln.becker.nomla.mumble.audio.routing

import android.media.AudioDeviceInfo

/** One device voice can be routed to, as the platform listed it. */
data class CommunicationDevice(
    /** The platform's id of the device ([AudioDeviceInfo.getId]). */
    val id: Int,
    /** An `AudioDeviceInfo.TYPE_*` constant. */
    val type: Int,
    /** The product name; may be empty. */
    val name: String,
) {
    constructor(info: AudioDeviceInfo) : this(info.id, info.type, info.productName?.toString().orEmpty())
}
