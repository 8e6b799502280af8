/*
 * Sets up the process once at start. It installs logging, registers the connection, chat and
 * reconnect notification channels, and builds the AppContainer that it exposes as
 * AppContainer.Owner. The container's coroutine scope runs on the main thread under a
 * SupervisorJob, so one failing child job does not cancel its siblings.
 */
package koeln.becker.nomla

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.log.AppLog
import koeln.becker.nomla.service.NomlaConnectionNotification
import koeln.becker.nomla.service.NomlaMessageNotification
import koeln.becker.nomla.service.NomlaReconnectNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The app: holds the [AppContainer], on a main-thread scope, and the log and notification channels. */
class NomlaApplication : Application(), AppContainer.Owner {
    /**
     * Assigned only in onCreate; reading it before then throws, as it is lateinit.
     */
    override lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        AppLog.install()
        createNotificationChannels()
        container = AppContainer(this, CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate))
    }

    private fun createNotificationChannels() {
        // Creating a channel whose id already exists updates its name and description but keeps
        // the importance the user may have changed, so this is safe on every start.
        getSystemService(NotificationManager::class.java).createNotificationChannels(
            listOf(
                channel(NomlaConnectionNotification.CHANNEL_ID, R.string.connection, NotificationManager.IMPORTANCE_LOW,
                    R.string.notification_channel_connection_description),
                channel(NomlaMessageNotification.CHANNEL_ID, R.string.chat, NotificationManager.IMPORTANCE_HIGH,
                    R.string.notification_channel_messages_description),
                channel(NomlaReconnectNotification.CHANNEL_ID, R.string.reconnect, NotificationManager.IMPORTANCE_HIGH,
                    R.string.notification_channel_reconnect_description),
            ),
        )
    }

    /**
     * Name and description are resolved from string resources, so they follow the locale active at
     * start.
     */
    private fun channel(id: String, name: Int, importance: Int, description: Int) =
        NotificationChannel(id, getString(name), importance).apply { this.description = getString(description) }
}
