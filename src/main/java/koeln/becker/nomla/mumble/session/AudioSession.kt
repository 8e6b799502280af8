package koeln.becker.nomla.mumble.session

import android.media.AudioManager
import android.os.Handler
import koeln.becker.nomla.mumble.audio.AudioConfig
import koeln.becker.nomla.mumble.audio.AudioHandlerFactory
import koeln.becker.nomla.mumble.audio.AudioHost
import koeln.becker.nomla.mumble.audio.AudioSessionParams
import koeln.becker.nomla.mumble.audio.AudioSettings
import koeln.becker.nomla.mumble.audio.ManagedAudio
import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.mumble.audio.describePipelineSettings
import koeln.becker.nomla.mumble.audio.capture.AudioSourcePolicy
import koeln.becker.nomla.mumble.audio.capture.CaptureState
import koeln.becker.nomla.mumble.audio.capture.EchoCancellationMode
import koeln.becker.nomla.mumble.audio.capture.InputMode
import koeln.becker.nomla.mumble.audio.capture.VoiceActivityDetector
import koeln.becker.nomla.mumble.audio.inputmode.ActivityInputMode
import koeln.becker.nomla.mumble.audio.inputmode.ContinuousInputMode
import koeln.becker.nomla.mumble.audio.inputmode.ToggleInputMode
import koeln.becker.nomla.mumble.audio.routing.AudioDeviceCategory
import koeln.becker.nomla.mumble.audio.routing.AudioRouter
import koeln.becker.nomla.mumble.audio.routing.CommunicationDevice
import koeln.becker.nomla.mumble.audio.routing.CommunicationDevices
import koeln.becker.nomla.mumble.exception.AudioException
import koeln.becker.nomla.mumble.net.NomlaConnection
import koeln.becker.nomla.mumble.util.NomlaLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val TAG = "AudioSession"

/** Diagnostics events. */
private const val EVENT_ROUTE_CHANGED = "route_changed"
private const val EVENT_SETTINGS_CHANGED = "settings_changed"

/**
 * The voice side of a session, across its connections: the audio route while the session lasts
 * ([engageRoute] to [endSession]), and per synchronized connection a voice stack made by the
 * [factory] ([start] to [stop]). New [apply]d settings rebuild a running stack, except for the
 * voice gate, which changes in place; so does a change of route that changes the echo
 * cancellation.
 *
 * Used on the main thread ([mainHandler]'s); capture states arrive there too.
 */
class AudioSession(
    private val host: AudioHost,
    private val factory: AudioHandlerFactory,
    private val platform: CommunicationDevices,
    private val mainHandler: Handler,
    settings: AudioSettings,
    private val listener: Listener,
    private val event: (name: String, value: String) -> Unit,
) {
    /** What the session reports to the user. */
    interface Listener {
        /** The platform refused the device the user chose. */
        fun onRouteRefused()

        /** The voice stack could not be started. */
        fun onAudioFailed(message: String)
    }

    private var settings = settings

    val router = AudioRouter(platform, listener::onRouteRefused, ::onRouteChanged)

    /** The `AudioDeviceInfo.TYPE_*` voice is routed to; null while none is or the platform decides. */
    val route: StateFlow<Int?> get() = router.route

    private val mutableDevices = MutableStateFlow(platform.available)

    /** The devices voice can be routed to. */
    val devices: StateFlow<List<CommunicationDevice>> = mutableDevices.asStateFlow()

    private val mutableCaptureSilenced = MutableStateFlow(false)

    /** Whether the platform silences the running voice stack's microphone. */
    val captureSilenced: StateFlow<Boolean> = mutableCaptureSilenced.asStateFlow()

    /** The configuration the voice stack runs, or would run, with. */
    var config: AudioConfig = resolve()
        private set

    /** Decides per frame what is sent; changes with [AudioSettings.transmitMode]. */
    var inputMode: InputMode = inputModeOf(settings)
        private set

    /** Push to talk: whether the talk button is held. */
    var isTalking: Boolean
        get() = (inputMode as? ToggleInputMode)?.isTalkingOn == true
        set(value) {
            (inputMode as? ToggleInputMode)?.isTalkingOn = value
        }

    /** The device voice is routed to, while the route is engaged. */
    val activeDevice: CommunicationDevice?
        get() = if (engaged) platform.current else null

    val isEchoCancellationEnabled: Boolean
        get() = config.echoCancellation != EchoCancellationMode.NONE

    /** The bits per second our voice takes; null while no voice stack runs. */
    val currentBandwidth: Int?
        get() = audio?.currentBandwidth

    private var engaged = false
    private var modeSet = false

    // The running voice stack and what it was started with.
    private var audio: ManagedAudio? = null
    /** Counts the stacks made, so a late capture state of an earlier one is told apart. */
    private var generation = 0
    private var params: AudioSessionParams? = null
    private var connection: NomlaConnection? = null

    init {
        platform.setOnDevicesChangedListener {
            mutableDevices.value = platform.available
            router.onDevicesChanged()
        }
    }

    /** Sends to voice target [id]. */
    fun setVoiceTarget(id: Byte) {
        params = params?.copy(targetId = id)
        audio?.setVoiceTargetId(id)
    }

    /** Starts the voice stack on a synchronized [connection]. */
    fun start(params: AudioSessionParams, connection: NomlaConnection) {
        stop()
        this.params = params
        this.connection = connection
        engageRoute()
        open()
    }

    /** Ends the voice stack of the connection; the route stays. Safe to repeat. */
    fun stop() {
        close()
        params = null
        connection = null
    }

    /** Takes the audio route for the session: the communication mode if needed, and the chosen device. */
    fun engageRoute() {
        if (engaged) return
        engaged = true
        if (AudioSourcePolicy.needsCommunicationMode(settings.androidEffects, config.echoCancellation)) {
            platform.mode = AudioManager.MODE_IN_COMMUNICATION
            modeSet = true
        }
        router.engage()
    }

    /** The session is over: the voice stack ends and the route is given back. Safe to repeat. */
    fun endSession() {
        stop()
        if (!engaged) return
        engaged = false
        router.disengage()
        if (modeSet) {
            platform.mode = AudioManager.MODE_NORMAL
            modeSet = false
        }
    }

    /** Frees everything for good. */
    fun release() {
        endSession()
        platform.setOnDevicesChangedListener(null)
    }

    /** Takes new settings; a running voice stack follows them. */
    fun apply(settings: AudioSettings) {
        val old = this.settings
        if (settings == old) return
        val before = describePipelineSettings(config, inputMode)
        this.settings = settings
        if (settings.transmitMode != old.transmitMode) {
            inputMode = inputModeOf(settings)
        } else if (settings.vad != old.vad) {
            (inputMode as? ActivityInputMode)?.vadConfig = settings.vad
        }
        // The voice gate is changed in place; anything else needs a new stack.
        refresh(rebuild = settings.copy(vad = old.vad) != old)
        val after = describePipelineSettings(config, inputMode)
        event(EVENT_SETTINGS_CHANGED, after.keys.filter { before[it] != after[it] }.joinToString(","))
    }

    private fun onRouteChanged(type: Int?) {
        event(EVENT_ROUTE_CHANGED, type?.toString().orEmpty())
        refresh(rebuild = false)
    }

    /**
     * Resolves the config again; the running stack is rebuilt when [rebuild] asks or the route
     * changed what it runs with.
     */
    private fun refresh(rebuild: Boolean) {
        val next = resolve()
        val routeChanged = next.copy(settings = config.settings) != config
        config = next
        if (audio != null && (rebuild || routeChanged)) {
            close()
            open()
        }
    }

    private fun resolve(): AudioConfig = AudioConfig.of(settings, router.route.value?.let(AudioDeviceCategory::of))

    private fun open() {
        val params = params?.copy(inputMode = inputMode) ?: return
        val connection = connection ?: return
        val stack = ++generation
        val created = try {
            factory.create(host, config, params) { state -> onCaptureState(stack, state) }
        } catch (e: AudioException) {
            NomlaLog.e(TAG, "The voice stack could not be started", e)
            listener.onAudioFailed(e.message ?: e.toString())
            return
        }
        audio = created
        connection.addTcpHandler(created.tcpHandler)
        connection.addVoiceHandler(created.voiceHandler)
    }

    private fun close() {
        val running = audio ?: return
        audio = null
        connection?.removeTcpHandler(running.tcpHandler)
        connection?.removeVoiceHandler(running.voiceHandler)
        running.shutdown()
        mutableCaptureSilenced.value = false
    }

    /** From the capture thread of [stack]: handled on the main thread while that stack runs. */
    private fun onCaptureState(stack: Int, state: CaptureState) {
        mainHandler.post {
            if (audio != null && stack == generation) mutableCaptureSilenced.value = state == CaptureState.Silenced
        }
    }

    private fun inputModeOf(settings: AudioSettings): InputMode = when (settings.transmitMode) {
        TransmitMode.VOICE_ACTIVITY -> ActivityInputMode(VoiceActivityDetector(settings.vad))
        TransmitMode.PUSH_TO_TALK -> ToggleInputMode()
        TransmitMode.CONTINUOUS -> ContinuousInputMode()
    }
}
