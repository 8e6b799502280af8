package koeln.becker.nomla.diagnostics

import koeln.becker.nomla.mumble.audio.routing.CommunicationDevice
import koeln.becker.nomla.mumble.diagnostics.RouteInfo

/**
 * The communication device, if any, and the audio route at one moment.
 */
data class DeviceState(
    val device: CommunicationDevice?,
    val route: RouteInfo,
)
