package koeln.becker.nomla.mumble.audio.routing

/**
 * The platform's communication devices and audio mode, as the voice stack uses them. Listeners
 * are called on the main thread.
 */
interface CommunicationDevices {
    /** The devices voice can be routed to now. */
    val available: List<CommunicationDevice>

    /** The device voice goes to now, or null when there is none. */
    val current: CommunicationDevice?

    /** The `AudioManager.MODE_*` audio mode. */
    var mode: Int

    /** Routes voice to the available device [id]; false when it is gone or the platform refuses. */
    fun setCommunicationDevice(id: Int): Boolean

    /** Leaves the choice of device to the platform. */
    fun clearCommunicationDevice()

    /** [listener] hears of devices coming, going, and of the current device changing; null removes it. */
    fun setOnDevicesChangedListener(listener: (() -> Unit)?)

    /** [listener] hears of every change of the audio mode; null removes it. */
    fun setOnModeChangedListener(listener: ((mode: Int) -> Unit)?)
}
