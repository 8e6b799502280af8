package koeln.becker.nomla.mumble

import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.mumble.audio.routing.CommunicationDevice
import kotlinx.coroutines.flow.StateFlow

/** The voice side of a [Session]: how we transmit, where voice is routed, and the microphone's state. */
interface AudioControls {
    /** The `AudioDeviceInfo.TYPE_*` voice is routed to; null while there is none or the platform decides. */
    val route: StateFlow<Int?>

    val transmitMode: TransmitMode

    /** Push to talk: whether the talk button is held. Only push to talk reads it. */
    var isTalking: Boolean

    /** The devices voice can be routed to. */
    val devices: StateFlow<List<CommunicationDevice>>

    /** The device voice is routed to; null while no voice stack runs. */
    val activeDevice: CommunicationDevice?

    val isEchoCancellationEnabled: Boolean

    /** Routes voice to the device [id] of [devices]. */
    fun selectDevice(id: Int)

    /** Leaves the choice of device to the platform. */
    fun selectAutomaticDevice()

    /** The bits per second our voice takes; null while no voice stack runs. */
    val currentBandwidth: Int?

    /** Whether the platform silences the microphone, for example because another app has it. */
    val captureSilenced: StateFlow<Boolean>
}
