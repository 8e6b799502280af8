package koeln.becker.nomla.session

import android.app.Application
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.ui.AppMessages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Binds the [settings] to the live session: a changed setting of the session's config is applied
 * to it at once, and when it takes a reconnect the [messages] say so. Switching the debug
 * features off calls [onDebugFeaturesOff].
 */
class SessionSettingsSync(
    private val app: Application,
    private val settings: Settings,
    private val sessions: SessionManager,
    private val messages: AppMessages,
    private val onDebugFeaturesOff: () -> Unit,
) {
    fun start(scope: CoroutineScope) {
        scope.launch {
            settings.changes(*SESSION_KEYS, Settings.DEBUG_FEATURES).collect { key ->
                if (key == Settings.DEBUG_FEATURES.key) {
                    if (!settings.isDebugFeaturesEnabled) onDebugFeaturesOff()
                } else {
                    applyToSession()
                }
            }
        }
    }

    private suspend fun applyToSession() {
        val session = sessions.session.value ?: return
        val server = session.targetServer ?: return
        val config = NomlaRepository.get(app).io { SessionSettings.forServer(app, settings, this, server) }
        // The session may have been replaced while the database was read.
        if (sessions.session.value === session && session.configure(config)) {
            messages.post(app.getString(R.string.change_requires_reconnect))
        }
    }

    private companion object {
        /** What [SessionSettings.forServer] reads from the settings. */
        val SESSION_KEYS = arrayOf(
            *Settings.AUDIO_KEYS,
            Settings.USE_TOR,
            Settings.FORCE_TCP,
            Settings.AUTO_RECONNECT,
            Settings.CERTIFICATE,
        )
    }
}
