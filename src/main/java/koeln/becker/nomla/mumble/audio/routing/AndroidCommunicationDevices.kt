/*
 * Adapts the platform AudioManager to CommunicationDevices, turning its devices into
 * CommunicationDevice values and passing routing and mode calls through. Each platform listener is
 * kept in a field so that a new registration first removes the old one. The device asked for is
 * remembered in requested. Each communication-device change is compared with it, and onScoDenied
 * fires when the platform moved off an SCO device that is still available.
 */
package koeln.becker.nomla.mumble.audio.routing

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import java.util.concurrent.Executor

/**
 * [CommunicationDevices] on the platform [AudioManager]. Listeners run on [handler]'s thread.
 *
 * A Bluetooth SCO device the platform accepted but then left for another one, while it is still
 * available, was refused the SCO link: [onScoDenied] is called then.
 */
class AndroidCommunicationDevices(
    private val audioManager: AudioManager,
    private val handler: Handler,
    private val onScoDenied: () -> Unit,
) : CommunicationDevices {
    /**
     * Posts each task to handler, so listeners registered with an Executor run on the same thread
     * as the device callback.
     */
    private val executor = Executor { handler.post(it) }

    /** The device last asked for, until the platform moves away from it. */
    private var requested: AudioDeviceInfo? = null

    private var deviceCallback: AudioDeviceCallback? = null
    private var deviceListener: AudioManager.OnCommunicationDeviceChangedListener? = null
    private var modeListener: AudioManager.OnModeChangedListener? = null

    override val available: List<CommunicationDevice>
        get() = audioManager.availableCommunicationDevices.map(::CommunicationDevice)

    override val current: CommunicationDevice?
        get() = audioManager.communicationDevice?.let(::CommunicationDevice)

    override var mode: Int
        get() = audioManager.mode
        set(value) {
            audioManager.mode = value
        }

    override fun setCommunicationDevice(id: Int): Boolean {
        // An id that is not available fails without touching requested or the platform.
        val device = audioManager.availableCommunicationDevices.firstOrNull { it.id == id } ?: return false
        // Set before the platform call, so a change callback that arrives right after can be
        // compared with it.
        requested = device
        return audioManager.setCommunicationDevice(device)
    }

    override fun clearCommunicationDevice() {
        requested = null
        audioManager.clearCommunicationDevice()
    }

    override fun setOnDevicesChangedListener(listener: (() -> Unit)?) {
        // Drops any earlier registrations first, so a repeated call never leaves two listeners;
        // null then only removes them.
        deviceCallback?.let(audioManager::unregisterAudioDeviceCallback)
        deviceListener?.let(audioManager::removeOnCommunicationDeviceChangedListener)
        deviceCallback = null
        deviceListener = null
        if (listener == null) return
        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = listener()

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = listener()
        }
        // checkScoDenied runs before listener, so requested is already cleared when the listener
        // reads the state.
        val changed = AudioManager.OnCommunicationDeviceChangedListener { device ->
            checkScoDenied(device)
            listener()
        }
        audioManager.registerAudioDeviceCallback(callback, handler)
        audioManager.addOnCommunicationDeviceChangedListener(executor, changed)
        deviceCallback = callback
        deviceListener = changed
    }

    override fun setOnModeChangedListener(listener: ((mode: Int) -> Unit)?) {
        modeListener?.let(audioManager::removeOnModeChangedListener)
        modeListener = listener?.let { AudioManager.OnModeChangedListener(it) }?.also {
            audioManager.addOnModeChangedListener(executor, it)
        }
    }

    private fun checkScoDenied(device: AudioDeviceInfo?) {
        val asked = requested ?: return
        // Example: asked id 7, and the new device is 3 or null. The request is dropped, and
        // onScoDenied fires only if device 7 is SCO and still listed.
        if (device?.id == asked.id) return
        requested = null
        val stillThere = audioManager.availableCommunicationDevices.any { it.id == asked.id }
        if (asked.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && stillThere) onScoDenied()
    }
}
