package koeln.becker.nomla.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import androidx.core.content.ContextCompat
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.chat.NoticeFormatter
import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.mumble.session.DisconnectReason
import koeln.becker.nomla.mumble.session.NomlaEvent
import koeln.becker.nomla.mumble.session.SessionState
import koeln.becker.nomla.mumble.util.NomlaLog
import koeln.becker.nomla.service.ipc.TalkBroadcastReceiver
import koeln.becker.nomla.session.PushToTalk
import koeln.becker.nomla.session.SelfSummary
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.session.getServerName
import koeln.becker.nomla.session.isConnected
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Foreground service that shows the connection state in a notification and hosts the overlay,
 * hot corner, media session and chat alerts of the session held by [SessionManager].
 */
class NomlaService : Service() {
    internal var mediaSession: NomlaMediaSession? = null
        private set

    private lateinit var sessions: SessionManager
    private lateinit var settings: Settings
    internal lateinit var chatAlerts: ChatAlerts
        private set
    private lateinit var pushToTalk: PushToTalk
    private lateinit var notification: NomlaConnectionNotification
    private lateinit var reconnectPrompt: NomlaReconnectNotification
    private lateinit var channelOverlay: NomlaOverlay
    private lateinit var hotCorner: NomlaHotCorner
    /**
     * Hot corner touches act as the push-to-talk key: down starts talking and up stops it.
     */
    internal val hotCornerListener: NomlaHotCorner.NomlaHotCornerListener = object : NomlaHotCorner.NomlaHotCornerListener {
        override fun onHotCornerDown() {
            pushToTalk.onKeyDown()
        }

        override fun onHotCornerUp() {
            pushToTalk.onKeyUp()
        }
    }
    /**
     * Reads chatAlerts, so this is valid only after onCreate.
     */
    internal val tts: TextToSpeech?
        get() = chatAlerts.tts

    internal var proximityLock: PowerManager.WakeLock? = null
        private set

    private var microphoneBlocked = false

    private val notices by lazy { NoticeFormatter(this) }

    internal fun renderSessionState(session: Session, state: SessionState) {
        // Renders only for the session currently held by the manager; a replaced session must not
        // overwrite the notification.
        if (sessions.session.value !== session) return
        notification.title = session.getServerName()

        // Prepare the text for the notification according to the state of the session.
        if (state is SessionState.Connecting) {
            hideReconnectPrompt()
            showConnectionNotification(getString(R.string.nomlaConnecting) + torSuffix())
        } else if (state is SessionState.Connected) {
            // Show connected our self status.
            val self = SelfSummary.of(session.model.value)
            // A null summary counts as not muted and not deafened.
            notification.muted = self?.isSelfMuted == true
            notification.deafened = self?.isSelfDeafened == true
            val text = when {
                microphoneBlocked -> getString(R.string.microphone_blocked)
                self != null -> self.text(this@NomlaService) ?: getString(R.string.connected)
                else -> getString(R.string.connected)
            }

            showConnectionNotification(text + torSuffix(), actions = true)
        } else if (state is SessionState.Disconnected) {
            notification.hide()
            chatAlerts.dismiss()

            // Show an prompt only if the user gets not informed due visible UI (view and error).
            val reason = state.reason?.takeIf { isReported(it) }
            // Prompts only when no visible UI or error screen already tells the user about the
            // disconnect.
            if (reason != null && !sessions.appVisible.value && !sessions.errorShown.value) {
                showReconnectPrompt(notices.disconnectReason(reason) + torSuffix())
            }

            // Posted rather than run directly, so the idle check happens after the current
            // main-thread work has finished.
            handler.post(stopIfIdle)
        } else {
            // The connection was lost and is being re-established.
            showConnectionNotification(getString(R.string.connection_lost_reconnecting), autoReconnect = true)
        }
    }

    /** Certificate problems are not reported in a reconnect prompt. */
    private fun isReported(reason: DisconnectReason): Boolean = when (reason) {
        is DisconnectReason.TlsUntrusted,
        is DisconnectReason.TlsCertificateChanged -> false

        else -> true
    }

    private fun torSuffix(): String {
        return if (settings.isTorEnabled) " (Tor)" else ""
    }

    private val parts: AppContainer.Parts
        get() = AppContainer.of(this).parts

    /**
     * SupervisorJob keeps one failing collector from cancelling the others; Main.immediate runs
     * them on the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val handler = Handler(Looper.getMainLooper())

    /** Stops the service once nothing else (session or reconnect prompt) keeps it running. */
    private val stopIfIdle = Runnable {
        // The service stays alive while a session is active or a reconnect prompt is shown; either
        // one alone keeps it running.
        if (!sessions.isActive && !reconnectPromptShown) stopSelf()
    }

    private var reconnectPromptShown = false
    private var talkReceiverRegistered = false

    /** Shows [text] and keeps the service around until it is dismissed. */
    private fun showReconnectPrompt(text: String) {
        reconnectPrompt.show(text)
        reconnectPromptShown = true
    }

    internal fun hideReconnectPrompt() {
        reconnectPrompt.hide()
        // Posts the idle check only when a shown prompt was what kept the service alive.
        if (reconnectPromptShown) {
            reconnectPromptShown = false
            handler.post(stopIfIdle)
        }
    }

    override fun onCreate() {
        super.onCreate()
        sessions = SessionManager.get(this)
        settings = Settings.getInstance(this)
        pushToTalk = PushToTalk(settings, sessions)

        setTheme(R.style.Theme_Nomla)

        notification = NomlaConnectionNotification.create(this, "")
        chatAlerts = ChatAlerts(this, sessions, settings) { context, listener ->
            parts.newTextToSpeech(context, listener)
        }
        reconnectPrompt = NomlaReconnectNotification(this)
        channelOverlay = parts.newOverlay(this, sessions)
        hotCorner = parts.newHotCorner(this, settings.hotCornerGravity, hotCornerListener)

        chatAlerts.applyTextToSpeechPreference()

        // The lambda reads the setting on each call, so a change applies without recreating the
        // receiver.
        talkReceiver = TalkBroadcastReceiver(sessions) { settings.isExternalPushToTalkAllowed }

        // The media session follows the SessionManager state.
        mediaSession = NomlaMediaSession(this, SessionMediaKeyTarget(sessions), settings).also {
            it.attach(sessions.state)
        }

        // Apply changes of the preferences that affect the running service.
        serviceScope.launch(start = CoroutineStart.UNDISPATCHED) {
            settings.changes(Settings.INPUT_METHOD, Settings.HOT_CORNER, Settings.USE_TTS)
                .collect { key -> onPreferenceChanged(key) }
        }

        // When an UI in activity (with possible another sibling error activity) gets errors,
        // dismiss a active reconnect notification.
        serviceScope.launch(start = CoroutineStart.UNDISPATCHED) {
            sessions.errorShown.collect { shown ->
                if (shown) hideReconnectPrompt()
            }
        }

        // A visible UI for finished connections reports the disconnect itself, so a notification
        // would duplicate the information.
        serviceScope.launch(start = CoroutineStart.UNDISPATCHED) {
            sessions.appVisible.collect { visible ->
                if (visible) hideReconnectPrompt()
            }
        }

        // Messages the user sees in the app need no notification.
        serviceScope.launch(start = CoroutineStart.UNDISPATCHED) {
            sessions.appVisible.collect(ChatAlertsCollector(this@NomlaService))
        }

        serviceScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // collectLatest cancels following the previous session as soon as another one is set;
            // a null session leaves nothing followed.
            sessions.session.collectLatest { session -> followIfPresent(session) }
        }
    }

    internal suspend fun follow(session: Session) {
        // coroutineScope keeps follow suspended while all its collectors run, so cancelling it
        // through collectLatest stops all of them together.
        coroutineScope {
            // Follow (and display) the notifications and actions.
            launch {
                // Leaving the connected state ends the connection.
                var previous: SessionState? = null
                session.state.collect {
                    // The current session can change before collectLatest cancels this block, so
                    // values from a replaced session are dropped here and in the three collectors
                    // below.
                    if (sessions.session.value !== session) return@collect
                    renderSessionState(session, it)
                    if (it == SessionState.Connected) {
                        onSynchronized(session)
                    } else if (previous == SessionState.Connected) {
                        onConnectionEnded()
                    }
                    previous = it
                }
            }
            launch { session.events.collect {
                if (sessions.session.value !== session) return@collect
                onEvent(session, it)
            } }
            launch { session.audio.captureSilenced.collect {
                if (sessions.session.value !== session) return@collect
                onMicrophoneBlocked(session, it)
            } }
            // Only a change in the number of clients re-shows the notification; other model
            // updates leave it alone.
            launch { session.model.map { it?.users?.size }.distinctUntilChanged().collect {
                if (sessions.session.value !== session) return@collect
                // Re-shown only while already in the foreground, so a client count change never
                // starts the foreground state.
                if (notification.isForeground) notification.show()
            } }
            // Reports when the local user starts talking; the initial value is skipped.
            launch {
                val self = session.model.map { it?.selfSession }.distinctUntilChanged()
                combine(self, session.talkStates) { selfSession, talking -> isTalking(selfSession, talking) }
                    .distinctUntilChanged()
                    .drop(1)
                    .collect { talking -> if (talking) onStartedTalking(session) }
            }
            launch { followConnectedState(session, this@NomlaService) }
            launch { followAudioRoute(session) }
            launch { followSelfSummary(session, this@NomlaService) }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_TOGGLE_OVERLAY -> toggleOverlay()
            "koeln.becker.nomla.action.CHAT_REPLY" -> chatAlerts.onChatReply(intent)
            ACTION_PROMPT_DISMISSED -> hideReconnectPrompt()
        }
        // Stop later if nothing keeps the service running; a restart with a null intent
        // must not start anything.
        handler.post(stopIfIdle)
        // START_NOT_STICKY: the service is not recreated after the system kills it.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The scope is cancelled first so no collector updates notifications while teardown runs.
        serviceScope.cancel()
        // Removes a pending idle check so stopSelf is not called after destruction.
        handler.removeCallbacks(stopIfIdle)
        notification.hide()
        reconnectPrompt.hide()
        unregisterTalkReceiver()
        mediaSession?.detach()
        chatAlerts.release()
        setProximitySensorOn(false)
        channelOverlay.hide()
        hotCorner.shown = false
        // A session still active when the service goes away is disconnected with it.
        if (sessions.isActive) sessions.disconnect()
        super.onDestroy()
    }

    private fun onEvent(session: Session, event: NomlaEvent) {
        when (event) {
            is NomlaEvent.TextMessage -> chatAlerts.onTextMessage(session, event.message)
            is NomlaEvent.SelfStateChanged -> if (notification.isForeground && !sessions.appVisible.value) {
                notification.show()
            }
            else -> {}
        }
    }

    internal fun onSelfMuteChanged(selfMuted: Boolean, selfDeaf: Boolean) {
        // Keep the preference in step with how the user left the session, so the same state is
        // applied the next time a session is started.
        settings.setMutedAndDeafened(selfMuted, selfDeaf)
    }

    internal fun onMicrophoneBlocked(session: Session, blocked: Boolean) {
        // Repeated values are ignored, so the warning and the re-render happen once per change.
        if (blocked == microphoneBlocked) return
        microphoneBlocked = blocked
        if (blocked) sessions.chat.warnOnce(getString(R.string.microphone_blocked))
        // Only the connected text depends on microphoneBlocked, so other states need no re-render.
        if (session.state.value == SessionState.Connected) {
            renderSessionState(session, SessionState.Connected)
        }
    }

    private fun onStartedTalking(session: Session) {
        if (
            settings.isPttSoundEnabled && session.audio.transmitMode == TransmitMode.PUSH_TO_TALK
            && session.isConnected()
        ) parts.keyClick(this)
    }

    private lateinit var talkReceiver: TalkBroadcastReceiver

    private fun onSynchronized(session: Session) {
        // Only a muted or deafened preference is sent; with both off, nothing is sent.
        if (settings.isMuted || settings.isDeafened) session.actions.setSelfMuteDeafState(
            settings.isMuted,
            settings.isDeafened
        )

        // Registered while connected, unregistered when the connection ends.
        if (!talkReceiverRegistered) {
            ContextCompat.registerReceiver(
                this, talkReceiver, IntentFilter("koeln.becker.nomla.action.TALK"),
                ContextCompat.RECEIVER_EXPORTED
            )
            talkReceiverRegistered = true
        }

        // The hot corner is shown only while connected.
        if (settings.isHotCornerEnabled) hotCorner.shown = true
    }

    private fun onConnectionEnded() {
        unregisterTalkReceiver()
        channelOverlay.hide()
        hotCorner.shown = false
        setProximitySensorOn(false)
    }

    private fun unregisterTalkReceiver() {
        if (!talkReceiverRegistered) return
        unregisterReceiver(talkReceiver)
        talkReceiverRegistered = false
    }

    private fun showConnectionNotification(
        contentText: String,
        actions: Boolean = false,
        autoReconnect: Boolean = false,
    ) {
        notification.customContentText = contentText
        notification.actionsShown = actions
        notification.cancelReconnectShown = autoReconnect
        // Starting the foreground service may be refused; tell the user.
        if (!notification.show()) {
            sessions.chat.warnOnce(getString(R.string.foreground_start_failed))
            if (!sessions.appVisible.value) {
                showReconnectPrompt(getString(R.string.foreground_start_failed))
            }
        }
    }

    internal fun onPreferenceChanged(key: String) {
        if (key == Settings.INPUT_METHOD.key) {
            channelOverlay.pushToTalkShown = settings.transmitMode == TransmitMode.PUSH_TO_TALK
        } else if (key == Settings.HOT_CORNER.key) {
            hotCorner.gravity = settings.hotCornerGravity
            // The hot corner is shown only while a session is connected, even when the preference
            // is on.
            hotCorner.shown = sessions.connected != null && settings.isHotCornerEnabled
        } else if (key == Settings.USE_TTS.key) {
            chatAlerts.applyTextToSpeechPreference()
        }
    }

    internal fun applyAudioRoute(type: Int?) {
        // Routing to the built-in earpiece turns on the proximity lock; any other route or null
        // releases it.
        setProximitySensorOn(type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
    }

    private fun setProximitySensorOn(on: Boolean) {
        if (on) {
            // Returns early so a held lock is not replaced by a new one and left acquired.
            if (proximityLock?.isHeld == true) {
                return
            }

            proximityLock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Nomla:Proximity")
                .apply { acquire() }
        } else {
            proximityLock?.release()
            proximityLock = null
        }
    }

    private fun toggleOverlay() {
        if (channelOverlay.isShown) {
            channelOverlay.hide()
        } else if (sessions.connected != null && android.provider.Settings.canDrawOverlays(this)) {
            // Showing the overlay needs the draw-overlays permission.
            channelOverlay.show()
        }
    }

    companion object {
        const val TTS_THRESHOLD = 250
        private const val TAG = "NomlaService"
        private const val ACTION_TOGGLE_OVERLAY = "koeln.becker.nomla.action.TOGGLE_OVERLAY"
        internal const val ACTION_PROMPT_DISMISSED = "koeln.becker.nomla.action.NOTIFICATION_PROMPT_DISMISSED"

        /** Makes sure the service is running. */
        fun start(context: Context) {
            start(context, Intent(context, NomlaService::class.java))
        }

        /** Starts the service to show or to hide the overlay. */
        fun toggleOverlay(context: Context) {
            start(context, Intent(context, NomlaService::class.java).setAction(ACTION_TOGGLE_OVERLAY))
        }

        /** Tells the service that the user swiped the reconnect prompt away. */
        fun promptDismissed(context: Context) {
            start(context, Intent(context, NomlaService::class.java).setAction(ACTION_PROMPT_DISMISSED))
        }

        private fun start(context: Context, intent: Intent) {
            try {
                // Only IllegalStateException is caught; other failures reach the caller.
                context.startService(intent)
            } catch (e: IllegalStateException) {
                // The platform may refuse to start the service, e.g. while the app is in the
                // background; the app carries on without it.
                NomlaLog.w(TAG, "The app may not start its service now", e)
            }
        }
    }
}
