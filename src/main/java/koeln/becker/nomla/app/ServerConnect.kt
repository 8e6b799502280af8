/*
 * Starts a connection in an application-wide coroutine scope: the session settings are built
 * inside the repository's io block, then handed to the session manager.
 */
package koeln.becker.nomla.app

import android.content.Context
import koeln.becker.nomla.Settings
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.session.SessionSettings
import koeln.becker.nomla.util.ApplicationScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun startServerConnect(context: Context, server: Server): Job {
    // The application context keeps the coroutine from holding a passed-in Activity.
    val app = context.applicationContext
    val settings = Settings.getInstance(app)
    return ApplicationScope.of(app).launch {
        val config = NomlaRepository.get(app).io {
            SessionSettings.forServer(app, settings, this, server)
        }
        SessionManager.get(app).connect(config)
    }
}
