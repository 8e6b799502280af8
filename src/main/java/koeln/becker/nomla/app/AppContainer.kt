package koeln.becker.nomla.app

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.speech.tts.TextToSpeech

import koeln.becker.nomla.Settings
import koeln.becker.nomla.audio.MicCheck
import koeln.becker.nomla.chat.ChatImageLoader
import koeln.becker.nomla.chat.NoticeFormatter
import koeln.becker.nomla.chat.SessionChat
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.db.NomlaSQLiteDatabase
import koeln.becker.nomla.diagnostics.DiagnosticShare
import koeln.becker.nomla.mumble.NomlaSession
import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.audio.AndroidAudioTrackSink
import koeln.becker.nomla.mumble.audio.MeterReading
import koeln.becker.nomla.mumble.audio.PcmPlaybackSinkFactory
import koeln.becker.nomla.mumble.audio.capture.AndroidAudioRecordSource
import koeln.becker.nomla.mumble.audio.capture.PcmCaptureSourceFactory
import koeln.becker.nomla.mumble.session.SessionConfig
import koeln.becker.nomla.servers.PublicServerFetcher
import koeln.becker.nomla.servers.ServerPinger
import koeln.becker.nomla.service.NomlaHotCorner
import koeln.becker.nomla.service.NomlaOverlay
import koeln.becker.nomla.service.NomlaService
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.session.SessionSettingsSync
import koeln.becker.nomla.ui.AppMessages

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds the app-wide objects. How they are built is taken from the [Parts], which can be
 * swapped out.
 */
class AppContainer(
    private val app: Application,
    /** Scope of the work the container starts. */
    val scope: CoroutineScope,
) {

    /**
     * Implemented by the application so that [AppContainer.of] can find the container.
     */
    interface Owner {
        val container: AppContainer
    }

    /**
     * May be replaced through [replaceParts] — the matching `*Of` needs no invalidation, it
     * rebuilds its object itself on change.
     */
    @Volatile
    var parts: Parts = Parts()
        /**
         * Only replaceParts can change it.
         */
        private set

    /** Swaps [parts] — everything built from them rebuilds itself on the next read. */
    internal fun replaceParts(change: (Parts) -> Parts) {
        // The current parts are passed to change and its result replaces them; volatile makes the
        // new value visible to other threads.
        parts = change(parts)
    }

    /** Built from [Parts.newRepository]; rebuilt when that part changes. */
    private val repositoryOf = BuiltFrom({ parts.newRepository }) { it(app) }
    /**
     * Each read checks the part again, so callers should not hold on to the returned repository
     * across a replaceParts call.
     */
    val repository: NomlaRepository
        get() = repositoryOf.get()

    /**
     * Built once and not taken from parts, so replacing parts never rebuilds it; a rebuilt chat
     * image loader gets this same instance.
     */
    val settings = Settings(app)

    /**
     * Built from [Parts.newChatImageLoader] with the [settings]; rebuilt when that part
     * changes.
     */
    private val chatImageLoaderOf = BuiltFrom({ parts.newChatImageLoader }) { it(app, settings) }
    val chatImageLoader: ChatImageLoader
        get() = chatImageLoaderOf.get()

    /** See [AppMessages]. */
    val appMessages = AppMessages()

    /** Creates sessions from the [parts] and starts the [NomlaService] when asked to. */
    val sessionManager = SessionManager(
        /** See [Parts.newSession]. */
        { config -> parts.newSession(app, config) },
        { NomlaService.start(app) },
        SessionChat(NoticeFormatter(app), scope),
    )

    /** Binds the [settings] to the live session — see [SessionSettingsSync]. */
    init {
        // Init blocks run in declaration order with the properties, so this must stay below
        // settings, sessionManager and appMessages.
        SessionSettingsSync(
            app,
            settings,
            sessionManager,
            appMessages,
        ) {
            // Revokes the shares, then clears them off the main thread.
            DiagnosticShare.revokeAll()
            // The dispatcher is read from parts when the callback runs, so a replaced ioDispatcher
            // takes effect here.
            scope.launch(parts.ioDispatcher) { DiagnosticShare.clear(app) }
        }.start(scope)
    }

    /**
     * This is launched only after the settings sync has been started above.
     */
    init {
        // Clears shares left behind by an earlier process.
        scope.launch(parts.ioDispatcher) { DiagnosticShare.clearAtStart(app) }
    }

    /**
     * Carries one part of [parts] and the object built from it — and builds it again only
     * when the part changes.
     */
    private class BuiltFrom<P : Any, T>(private val part: () -> P, private val build: (P) -> T) {
        /**
         * Both stay null until the first read, so nothing is built when the container is
         * constructed.
         */
        private var source: P? = null
        private var built: T? = null

        /**
         * Holding the lock across build means two threads reading at once never build the same
         * part twice.
         */
        @Synchronized
        fun get(): T {
            val source = part()
            // A null result is never cached, so if build returns null it runs again on the next
            // read.
            val built = built
            // Parts are compared by identity, so a Parts copy that keeps this same function
            // instance keeps the built object; only a different function instance triggers a
            // rebuild.
            return if (built != null && this.source === source) {
                built
            } else {
                build(source).also {
                    this.source = source
                    this.built = it
                }
            }
        }
    }

    /** Microphone test built from the [parts]. */
    fun micCheck(context: Context, onReading: (MeterReading) -> Unit): MicCheck =
        MicCheck(context, parts.micCapture, parts.micPlayback, onReading)

    /** How the objects of the container are built. */
    data class Parts(
        val newSession: (Context, SessionConfig) -> Session = { context, config ->
            NomlaSession(context, config)
        },
        /** Opens the repository on the SQLite database. */
        val newRepository: (Context) -> NomlaRepository = { context ->
            NomlaRepository(NomlaSQLiteDatabase(context))
        },
        /** Built from the live [Settings]. */
        val newChatImageLoader: (Context, Settings) -> ChatImageLoader = ChatImageLoader.Companion::create,
        val micCapture: PcmCaptureSourceFactory = AndroidAudioRecordSource.Factory(),
        val micPlayback: PcmPlaybackSinkFactory = AndroidAudioTrackSink.Factory(),
        val newPublicServerFetcher: () -> PublicServerFetcher = { PublicServerFetcher() },
        val newServerPinger: () -> ServerPinger = { ServerPinger() },
        /** Where blocking I/O runs. */
        val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
        /** Where CPU-bound work runs. */
        val workDispatcher: CoroutineDispatcher = Dispatchers.Default,
        /** The floating indicator — see [NomlaOverlay]. */
        val newOverlay: (Context, SessionManager) -> NomlaOverlay = { context, sessions ->
            NomlaOverlay(context, sessions)
        },
        /** See [NomlaHotCorner]. */
        val newHotCorner: (Context, Int, NomlaHotCorner.NomlaHotCornerListener) -> NomlaHotCorner =
            { context, gravity, listener -> NomlaHotCorner(context, gravity, listener) },
        /** The speech synthesis engine of the device. */
        val newTextToSpeech: (Context, TextToSpeech.OnInitListener) -> TextToSpeech =
            { context, listener -> TextToSpeech(context, listener) },
        /** Plays the system key press sound. */
        val keyClick: (Context) -> Unit = { context ->
            context.getSystemService(AudioManager::class.java)
                .playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, -1f)
        },
    )

    companion object {
        /**
         * The container of the [Owner] that the
         * [application context][Context.getApplicationContext] of [context] is.
         */
        fun of(context: Context): AppContainer =
            (context.applicationContext as Owner).container
    }
}
