package koeln.becker.nomla.mumble

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import koeln.becker.nomla.mumble.audio.AudioHandler
import koeln.becker.nomla.mumble.audio.AudioHandlerFactory
import koeln.becker.nomla.mumble.audio.AudioHost
import koeln.becker.nomla.mumble.audio.AudioOutput
import koeln.becker.nomla.mumble.audio.AudioSessionParams
import koeln.becker.nomla.mumble.audio.DefaultAudioHandlerFactory
import koeln.becker.nomla.mumble.audio.PlaybackParams
import koeln.becker.nomla.mumble.audio.routing.AndroidCommunicationDevices
import koeln.becker.nomla.mumble.audio.routing.CommunicationDevices
import koeln.becker.nomla.mumble.diagnostics.DiagnosticsHub
import koeln.becker.nomla.mumble.diagnostics.DiagnosticsSampler
import koeln.becker.nomla.mumble.diagnostics.HubDiagnostics
import koeln.becker.nomla.mumble.diagnostics.RecordingController
import koeln.becker.nomla.mumble.diagnostics.RouteInfo
import koeln.becker.nomla.mumble.diagnostics.SessionDiagnostics
import koeln.becker.nomla.mumble.diagnostics.export.SentTrackDecoder
import koeln.becker.nomla.mumble.exception.NomlaException
import koeln.becker.nomla.mumble.model.Latency
import koeln.becker.nomla.mumble.model.LocalUserSettings
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.model.ServerInfo
import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.mumble.model.TalkState
import koeln.becker.nomla.mumble.model.UserState
import koeln.becker.nomla.mumble.model.localVolumeScope
import koeln.becker.nomla.mumble.net.ConnectionParams
import koeln.becker.nomla.mumble.net.ConnectionWarning
import koeln.becker.nomla.mumble.net.NomlaConnection
import koeln.becker.nomla.mumble.net.NomlaUdpMessageType
import koeln.becker.nomla.mumble.net.ReconnectPolicy
import koeln.becker.nomla.mumble.net.TrustStore
import koeln.becker.nomla.mumble.protocol.ModelHandler
import koeln.becker.nomla.mumble.protocol.ServerCommands
import koeln.becker.nomla.mumble.session.AndroidNetworkMonitor
import koeln.becker.nomla.mumble.session.AndroidSessionWakeLock
import koeln.becker.nomla.mumble.session.AudioSession
import koeln.becker.nomla.mumble.session.DisconnectReason
import koeln.becker.nomla.mumble.session.NetworkMonitor
import koeln.becker.nomla.mumble.session.NomlaEvent
import koeln.becker.nomla.mumble.session.SessionConfig
import koeln.becker.nomla.mumble.session.SessionEvents
import koeln.becker.nomla.mumble.session.SessionLifecycle
import koeln.becker.nomla.mumble.session.SessionModel
import koeln.becker.nomla.mumble.session.SessionState
import koeln.becker.nomla.mumble.session.SessionWakeLock
import koeln.becker.nomla.mumble.session.TalkStates
import koeln.becker.nomla.mumble.session.VoiceTargets
import koeln.becker.nomla.mumble.session.messageRes
import koeln.becker.nomla.mumble.session.disconnectReasonOf
import koeln.becker.nomla.mumble.util.NomlaLog
import koeln.becker.nomla.mumble.util.NomlaLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

import org.minidns.dnsserverlookup.android21.AndroidUsingLinkProperties

/**
 * One voice session with a server: owns the [NomlaConnection], the [AudioSession] and the server
 * model, and exposes them to the app through [Session].
 */
class NomlaSession internal constructor(
    private val context: Context,
    config: SessionConfig,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
    network: NetworkMonitor = AndroidNetworkMonitor(
        context.getSystemService(ConnectivityManager::class.java),
        mainHandler,
    ),
    wakeLock: SessionWakeLock = AndroidSessionWakeLock(
        context.getSystemService(PowerManager::class.java),
    ),
    // Null: devices are tracked through the platform AudioManager.
    communicationDevices: CommunicationDevices? = null,
    private val connectionFactory: (ConnectionParams, NomlaConnection.Listener) -> NomlaConnection =
        { params, listener ->
        NomlaConnection(
            params,
            listener,
            { mainHandler.post(it) },
        )
    },
    audioFactory: AudioHandlerFactory = DefaultAudioHandlerFactory,
    reconnectPolicy: ReconnectPolicy = ReconnectPolicy(),
) : Session {

    // Uses the main-looper handler and the defaults for every other dependency.
    constructor(context: Context, config: SessionConfig) : this(
        context,
        config,
        Handler(Looper.getMainLooper()),
    )

    override var config: SessionConfig = config
        private set

    // Events are gated on the current connection being synchronized.
    private val notices = SessionEvents(
        { connection?.isSynchronized == true },
    )

    // One scope for the whole session, running on the main handler.
    private val scope = CoroutineScope(SupervisorJob() + mainHandler.asCoroutineDispatcher())

    // Connection state machine; it calls back into startAttempt when an attempt is due.
    internal val lifecycle = SessionLifecycle(
        reconnectPolicy,
        network,
        wakeLock,
        scope,
        ::startAttempt,
    )

    // Local volumes, mutes and ignores from the config, kept across reconnects.
    private val serverModel = SessionModel(
        LocalUserSettings(
            config.localVolumes,
            config.connection.localMuteHistory.toSet(),
            config.connection.localIgnoreHistory.toSet(),
            config.connection.server?.localVolumeScope,
        ),
    )

    /** The server model ([ServerState]). */
    override val model: StateFlow<ServerState?>
        get() = serverModel.state

    // The telemetry hub of this session: audio, transport and recordings report into it.
    internal val diagnosticsHub = DiagnosticsHub()

    /** Aggregates talk states onto the main looper. */
    private val mutableTalkStates = TalkStates(mainHandler.looper, ::onTalkStateChanged)

    /** The current talk state of every user, by session id. */
    override val talkStates: StateFlow<Map<Int, TalkState>>
        get() = mutableTalkStates.states

    // Encoded voice goes out over UDP once synchronized; our own talking state feeds the talk
    // states.
    private val audioInputListener = object : AudioHandler.AudioEncodeListener {
        // The volatile field is read once, so the check and the send use the same connection even
        // if it is replaced concurrently. Nothing is sent before synchronization.
        override fun onAudioEncoded(data: ByteArray, length: Int) {
            val activeConnection = connection
            if (activeConnection?.isSynchronized == true) {
                activeConnection.sendUDPMessage(data, length, false)
            }
        }

        override fun onTalkingStateChanged(talking: Boolean) {
            // Without a synchronized own session, talking changes are dropped.
            val self = serverModel.value?.selfSession ?: return
            mutableTalkStates.report(
                self,
                if (talking) TalkState.TALKING else TalkState.PASSIVE,
            )
        }
    }
    private val audioOutputListener = object : AudioOutput.AudioOutputListener {
        override val playbackParams: PlaybackParams
            get() = serverModel.playbackParams

        override fun onTalkStateUpdated(session: Int, state: TalkState) {
            mutableTalkStates.report(session, state)
        }
    }
    // The platform device tracker unless one was injected; a refused Bluetooth SCO is reported
    // once.
    private val devices: CommunicationDevices = communicationDevices ?: AndroidCommunicationDevices(
        context.getSystemService(AudioManager::class.java),
        mainHandler,
        { notices.warnOnce(context.getString(R.string.bluetooth_sco_denied)) },
    )
    // Owns the voice stack (audio handler and routing).
    internal val audioSession = AudioSession(
        AudioHost(
            context,
            logger,
            audioInputListener,
            audioOutputListener,
            diagnosticsHub,
        ),
        audioFactory,
        devices,
        mainHandler,
        config.audio,
        object : AudioSession.Listener {
            override fun onRouteRefused() {
                notices.warnOnce(context.getString(R.string.audio_route_refused))
            }

            override fun onAudioFailed(message: String) {
                notices.warn(message)
            }
        },
        diagnosticsHub::event,
    )

    /** The voice target state; changes are passed on to the audio session. */
    private val voiceTargets = VoiceTargets(
        audioSession::setVoiceTarget,
        notices::emit,
    )

    // Voice recordings against the server, written on the session scope.
    internal val recordings = RecordingController(
        diagnosticsHub,
        { commands.takeIf { connection?.isSynchronized == true } },
        { serverModel.value?.serverSettings },
        { serverModel.value?.self?.isRecording },
        { RouteInfo.current(context, audioSession.activeDevice, audioSession.config.playbackStream) },
        { delayMs, block ->
            val runnable = Runnable { block() }
            // Returns a cancel action that removes this runnable. Calling it after the block ran
            // has no effect.
            mainHandler.postDelayed(runnable, delayMs)
            val cancel = { mainHandler.removeCallbacks(runnable) }
            cancel
        },
        SystemClock::elapsedRealtime,
        System::currentTimeMillis,
        SentTrackDecoder(),
        scope,
        Dispatchers.Default,
    )

    override val diagnostics: SessionDiagnostics = HubDiagnostics(diagnosticsHub, recordings)

    /** Samples the current connection's transport stats into the diagnostics hub. */
    private val sampler = DiagnosticsSampler(
        diagnosticsHub,
        scope,
        { connection?.transportStats() },
    )

    init {
        // The DNS server lookup is installed once per process.
        if (dnsLookupInstalled.compareAndSet(false, true)) {
            AndroidUsingLinkProperties.setup(context.applicationContext)
        }
        sampler.start()
        // The audio mode listener is installed only while diagnostics are active.
        scope.launch {
            diagnosticsHub.active.collect { active -> watchAudioMode(active) }
        }
    }

    override val state: StateFlow<SessionState>
        get() = lifecycle.state

    override val events: SharedFlow<NomlaEvent>
        get() = notices.events

    /** The logger of this session, handed on to the audio layer. */
    internal val logger: NomlaLogger
        get() = notices.logger

    internal val modelHandler: ModelHandler?
        get() = serverModel.handler

    override val targetServer: Server?
        get() = config.connection.server

    // The current connection; volatile because it is also read off the main thread.
    @Volatile
    internal var connection: NomlaConnection? = null
        private set

    // TLS failure reported for the current attempt; the disconnect reason when none other is known.
    private var tlsFailure: DisconnectReason? = null

    /** Command sender of the current connection attempt. */
    private var commands: ServerCommands? = null

    /** Whether the audio mode listener is installed. */
    private var watchingAudioMode = false

    private fun watchAudioMode(watch: Boolean) {
        // Repeated values are ignored, so the listener is set or cleared only on a real change.
        if (watch == watchingAudioMode) return
        watchingAudioMode = watch
        devices.setOnModeChangedListener(if (watch) ::onAudioModeChanged else null)
    }

    private fun onAudioModeChanged(mode: Int) {
        diagnosticsHub.event(EVENT_AUDIO_MODE, mode.toString())
    }

    /** Last talking state of our own session, to avoid repeating diagnostics events. */
    private var selfTalking = false

    private fun onTalkStateChanged(session: Int, talkState: TalkState) {
        val self = serverModel.value?.selfSession ?: return
        if (session != self) return
        val talking = talkState != TalkState.PASSIVE
        // Any state other than PASSIVE counts as talking. Only a change between talking and not
        // talking emits an event, so switching between talking states is silent.
        if (talking == selfTalking) return
        selfTalking = talking
        diagnosticsHub.event(if (talking) EVENT_TALK_START else EVENT_TALK_END)
    }

    override fun connect() {
        if (lifecycle.connectRequested()) startAttempt()
    }

    /**
     * Opens one connection attempt if the lifecycle is [SessionState.Connecting] or
     * [SessionState.Reconnecting].
     */
    private fun startAttempt() {
        // The lifecycle can also call this when an attempt is due. If the state has moved on, for
        // example after disconnect(), nothing is opened.
        val current = lifecycle.current
        if (current != SessionState.Connecting &&
            current !is SessionState.Reconnecting
        ) return
        // The voice target and TLS failure belong to one attempt and are reset for each.
        voiceTargets.resetTarget()
        tlsFailure = null
        val connectionSettings = config.connection
        val server = connectionSettings.server ?: run {
            NomlaLog.e(TAG, "connect() without a target server")
            // A missing server is reported as Failed, not Network, so it never triggers a
            // reconnect.
            lost(
                DisconnectReason.Failed(
                    context.getString(R.string.no_target_server),
                    null,
                ),
            )
            return
        }
        val connectionParams = ConnectionParams(
            server,
            connectionSettings.forceTcp,
            connectionSettings.useTor,
            connectionSettings.certificate?.pkcs12,
            connectionSettings.certificate?.password,
            connectionSettings.trustStorePath?.let {
                TrustStore(
                    it,
                    connectionSettings.trustStorePassword,
                    connectionSettings.trustStoreFormat,
                )
            },
        )
        // The listener learns its connection before the session field is set and before connect()
        // runs, so isCurrent() already holds for the first callback. The lateinit field must be
        // assigned before any callback can fire. A previous attempt's socket is closed; its
        // callbacks are dropped once the field is replaced.
        connection?.disconnect()
        val callbacks = ConnectionCallbacks()
        val newConnection = connectionFactory(connectionParams, callbacks)
        callbacks.connection = newConnection
        connection = newConnection
        val serverCommands = ServerCommands(newConnection::sendTCPMessage)
        commands = serverCommands
        newConnection.addTcpHandler(
            serverModel.attach(newConnection, ::emit, serverCommands::requestAvatar),
        )
        // Connecting comes last, after the current connection, the command sender and the model's
        // TCP handler are all in place, so no early message or callback finds them missing.
        newConnection.connect()
        // Once established, onConnectionEstablished sends the handshake; audio starts after the
        // server state is synchronized.
    }

    override fun disconnect() {
        // The voice stack is ended only if the lifecycle accepted the request. The socket is
        // closed in every case.
        if (lifecycle.disconnectRequested()) {
            audioSession.endSession()
        }
        connection?.disconnect()
    }

    override fun cancelReconnect() {
        if (lifecycle.cancelReconnect()) {
            audioSession.endSession()
            connection?.disconnect()
        }
    }

    // Disconnect runs first while the scope and audio session are still alive. The scope is
    // cancelled before the audio session is released, so no coroutine touches released audio, and
    // the connection is cleared, so its late callbacks are dropped and never reach released parts.
    override fun close() {
        disconnect()
        connection = null
        lifecycle.release()
        recordings.onDisconnected()
        sampler.stop()
        watchAudioMode(false)
        scope.cancel()
        audioSession.release()
    }

    // The new config is stored and audio settings applied at once. Connection settings only take
    // effect on the next attempt; the return value tells the caller whether a reconnect is needed.
    override fun configure(config: SessionConfig): Boolean {
        val previous = this.config
        this.config = config
        // Changed access tokens are sent to a connected server right away.
        if (config.accessTokens != previous.accessTokens && connection?.isConnected == true) {
            commands?.sendAccessTokens(config.accessTokens)
        }
        audioSession.apply(config.audio)
        return config.needsReconnectAfter(previous)
    }

    /** Sends the handshake once the connection is established. */
    internal fun onConnectionEstablished() {
        val serverSettings = config.connection
        // Throws IllegalStateException. Both values are set in startAttempt before connect(), so a
        // miss means a callback arrived outside an attempt.
        val target = checkNotNull(serverSettings.server) {
            "Connected without a target server"
        }
        val serverCommands = checkNotNull(commands) { "Connected without a connection" }

        serverCommands.handshake(
            serverSettings.clientName,
            Build.VERSION.RELEASE,
            target.username,
            target.password,
            config.accessTokens,
        )
    }

    private var audioStart: Job? = null

    /**
     * Once the server state is synchronized: marks the session connected and starts the audio
     * with our own user.
     */
    internal fun onConnectionSynchronized() {
        // The connection is captured here and handed to startAudio, so audio starts on the
        // connection that synchronized, not on whatever the field holds later.
        val current = connection.takeIf { it?.isConnected == true } ?: return
        // Proceeds only when the model is attached and the lifecycle accepts the synchronized
        // step. Otherwise nothing is reported and audio is not started.
        if (modelHandler?.let { lifecycle.synchronized() } != true) return
        NomlaLog.v(TAG, "Connected")
        diagnosticsHub.event(EVENT_CONNECTED)

        // UNDISPATCHED runs up to the first suspension right away. If the model is already
        // non-null, audio starts inside this call. The job is kept so lost() can cancel a start
        // still waiting for the model.
        audioStart = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            val synced = serverModel.state.first { it != null }
            startAudio(current, synced?.self)
        }
    }

    private fun startAudio(connection: NomlaConnection, self: UserState?) {
        // The route is still engaged and the user warned, but no capture or playback is started.
        if (self == null) {
            NomlaLog.e(TAG, "No session user after ServerSync; audio not started")
            audioSession.engageRoute()
            notices.warn(context.getString(R.string.no_session_user))
            return
        }
        // Without server info the audio is not started, and no warning is shown.
        val info = connection.serverInfo ?: return
        val sessionParams = AudioSessionParams(
            self,
            info.maxBandwidth,
            if (info.opus) NomlaUdpMessageType.UDPVoiceOpus else null,
            voiceTargets.id,
            audioSession.inputMode,
            connection.udpProtocol,
        )
        audioSession.start(sessionParams, connection)
    }

    // User names in the reason are resolved here, while the model is still attached. lost()
    // detaches it.
    internal fun onConnectionDisconnected(e: NomlaException?) {
        if (e != null) {
            NomlaLog.e(TAG, "Error: ${e.message} (reason: ${e.reason.name})")
        } else {
            NomlaLog.v(TAG, "Disconnected")
        }
        // Users named in the reason are looked up in the model; without an exception the
        // reported TLS failure, if any, is the reason.
        lost(
            (e?.let { error ->
                disconnectReasonOf(error) { serverModel.value?.user(it)?.name }
            }) ?: tlsFailure,
        )
    }

    /**
     * The connection stopped for [error]: records it, stops the audio, moves the lifecycle on and
     * resets the per-connection state. When the session ends, the voice stack is ended too.
     */
    private fun lost(error: DisconnectReason?) {
        // Cancelled first so a pending audio start cannot run after the stop below.
        audioStart?.cancel()
        // Only network losses are retried, and only with autoReconnect. Failed, TLS and other
        // reasons always end the session.
        val reconnecting = config.autoReconnect && error is DisconnectReason.Network
        diagnosticsHub.event(if (reconnecting) EVENT_RECONNECTING else EVENT_DISCONNECTED)
        recordings.onDisconnected()
        audioSession.stop()
        val next = lifecycle.lost(reconnecting, error)
        // Detached only after the lifecycle has moved on. The disconnect reason has already
        // resolved user names from the model before lost() is called.
        serverModel.detach()
        mutableTalkStates.clear()
        selfTalking = false
        voiceTargets.clear()

        // The voice stack ends only when the session ends. While reconnecting, only the
        // per-connection audio is stopped.
        if (next is SessionState.Disconnected) {
            // A network loss that ends the session although reconnecting was wanted: give up.
            if (reconnecting && next.reason === error) {
                notices.warn(context.getString(R.string.reconnect_gave_up))
            }
            audioSession.endSession()
        }
    }

    /** A connection warning: recorded in diagnostics and shown to the user. */
    internal fun onConnectionWarning(warning: ConnectionWarning) {
        // Locale.ROOT keeps event names the same under every device locale.
        diagnosticsHub.event(EVENT_CONNECTION_WARNING, warning.name.lowercase(Locale.ROOT))
        notices.warn(context.getString(warning.messageRes))
    }

    internal fun emit(event: NomlaEvent) {
        notices.emit(event)
    }

    internal var voiceTargetId: Byte
        get() = voiceTargets.id
        set(targetId) {
            voiceTargets.id = targetId
        }

    override val serverInfo: ServerInfo?
        get() = connection?.serverInfo

    override val latency: Latency?
        get() = connection?.latency

    override val actions: SessionActions =
        DefaultSessionActions(
            { serverModel.value },
            { commands.takeIf { connection?.isSynchronized == true } },
            { input ->
                // The model handler applies the input on the connection's thread.
                val handler = serverModel.handler ?: return@DefaultSessionActions
                connection?.post { handler.onLocal(input) }
            },
            { notices.warn(context.getString(R.string.action_not_connected)) },
            voiceTargets,
        )

    override val audio: AudioControls = Audio()

    private inner class Audio : AudioControls {
        override val route get() = audioSession.route
        override val transmitMode
            get() = config.audio.transmitMode
        override var isTalking: Boolean
            get() = audioSession.isTalking
            set(value) {
                audioSession.isTalking = value
            }
        override val devices get() = audioSession.devices
        override val activeDevice get() = audioSession.activeDevice
        override val isEchoCancellationEnabled get() = audioSession.isEchoCancellationEnabled

        override fun selectDevice(id: Int) {
            audioSession.router.choose(id)
        }

        override fun selectAutomaticDevice() {
            audioSession.router.forgetChoice()
        }

        override val currentBandwidth get() = audioSession.currentBandwidth
        override val captureSilenced get() = audioSession.captureSilenced
    }

    /** Forwards the callbacks of one connection, as long as it is the current one. */
    private inner class ConnectionCallbacks : NomlaConnection.Listener {
        lateinit var connection: NomlaConnection

        /**
         * Identity comparison against the session's current connection. Callbacks from a
         * connection replaced by a newer attempt, or cleared, are dropped, so a late disconnect
         * from an old socket cannot end the new attempt.
         */
        private fun isCurrent(): Boolean = this@NomlaSession.connection === connection

        override fun onConnectionEstablished() {
            if (isCurrent()) {
                this@NomlaSession.onConnectionEstablished()
            }
        }

        override fun onConnectionSynchronized() {
            if (isCurrent()) {
                this@NomlaSession.onConnectionSynchronized()
            }
        }

        override fun onConnectionHandshakeFailed(chain: Array<X509Certificate>) {
            if (isCurrent()) {
                // Used as the disconnect reason only when the disconnect brings no exception of
                // its own.
                tlsFailure = DisconnectReason.TlsUntrusted(chain.toList())
            }
        }

        override fun onConnectionCertificateChanged(chain: Array<X509Certificate>) {
            if (isCurrent()) {
                tlsFailure = DisconnectReason.TlsCertificateChanged(chain.toList())
            }
        }

        override fun onConnectionDisconnected(e: NomlaException?) {
            if (isCurrent()) {
                this@NomlaSession.onConnectionDisconnected(e)
            }
        }

        override fun onConnectionWarning(warning: ConnectionWarning) {
            if (isCurrent()) {
                this@NomlaSession.onConnectionWarning(warning)
            }
        }
    }

    private companion object {
        private const val TAG = "NomlaSession"

        private val dnsLookupInstalled = AtomicBoolean()

        // Diagnostics event names.
        const val EVENT_AUDIO_MODE = "audio_mode"
        const val EVENT_CONNECTED = "connected"
        const val EVENT_CONNECTION_WARNING = "connection_warning"
        const val EVENT_DISCONNECTED = "disconnected"
        const val EVENT_RECONNECTING = "reconnecting"
        const val EVENT_TALK_END = "talk_end"
        const val EVENT_TALK_START = "talk_start"
    }

}
