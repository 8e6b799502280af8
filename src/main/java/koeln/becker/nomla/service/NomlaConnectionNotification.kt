/*
 * Builds one ongoing, low-priority notification from its public fields and uses it to put a
 * service into the microphone-type foreground state. Callers set the title, the text, the mute and
 * deafen flags and which actions appear, then call show, which rebuilds the whole notification
 * from those fields on every call. The first show that succeeds starts the foreground service, and
 * later calls only re-post under the same id. hide resets that state, so the next show starts the
 * foreground service again. Action buttons and the content tap use PendingIntents from
 * NotificationActionReceiver and openChannelsIntent.
 */
package koeln.becker.nomla.service

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import koeln.becker.nomla.R
import koeln.becker.nomla.mumble.util.NomlaLog

/**
 * Owns the `connection_status` notification of a service: the content text, the mute / deafen /
 * disconnect actions, "Cancel reconnecting", and the start as a microphone-type foreground
 * service.
 */
class NomlaConnectionNotification private constructor(
    private val service: Service,
    contentText: String,
) {
    var title: String? = null
    var customContentText: String = contentText
    var actionsShown: Boolean = false
    var muted: Boolean = false
    var deafened: Boolean = false
    var cancelReconnectShown: Boolean = false
    /**
     * This is true only after enterForeground has returned true and hide has not been called
     * since. No other code changes it.
     */
    var isForeground: Boolean = false
        private set

    /**
     * Pushes an update when the service already runs in the foreground, and otherwise promotes it
     * to a microphone-type foreground service. Returns whether the service is in the foreground
     * afterwards.
     */
    fun show(): Boolean {
        val notification = buildNotification()
        // While in the foreground, notify with the same NOTIFICATION_ID replaces the posted
        // notification in place instead of calling startForeground again.
        if (isForeground) {
            service.getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, notification)
        } else {
            // If the start fails, this stays false, so the next show tries to enter the foreground
            // again.
            isForeground = enterForeground(notification)
        }
        return isForeground
    }

    private fun enterForeground(notification: Notification): Boolean {
        return try {
            ServiceCompat.startForeground(
                service, NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
            true
        } catch (e: ForegroundServiceStartNotAllowedException) {
            NomlaLog.w(TAG, "Foreground service start not allowed", e)
            false
        } catch (e: SecurityException) {
            // Starting a microphone-type foreground service can also fail with a
            // SecurityException; degrade instead of crashing.
            NomlaLog.w(TAG, "Not permitted to start a microphone foreground service", e)
            false
        }
    }

    /** Leaves the foreground state and removes the notification. */
    fun hide() {
        // The flag is cleared before stopping, so a later show goes through enterForeground
        // instead of only calling notify.
        isForeground = false
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }

    private fun buildNotification(): Notification {
        val builder = NotificationCompat.Builder(service, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(customContentText)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setShowWhen(false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)

        // The labels name what a tap will do. For example, when muted is true the button shows the
        // muted icon with the unmute text.
        if (actionsShown) {
            builder.addAction(
                if (muted) R.drawable.ic_action_microphone_muted else R.drawable.ic_action_microphone,
                service.getString(if (muted) R.string.unmute else R.string.mute),
                action("koeln.becker.nomla.action.NOTIFICATION_MUTE"),
            )
            builder.addAction(
                if (deafened) R.drawable.ic_action_audio_muted else R.drawable.ic_action_audio,
                service.getString(if (deafened) R.string.undeafen else R.string.deafen),
                action("koeln.becker.nomla.action.NOTIFICATION_DEAFEN"),
            )
            builder.addAction(
                R.drawable.ic_close,
                service.getString(R.string.disconnect),
                action("koeln.becker.nomla.action.NOTIFICATION_DISCONNECT"),
            )
        }

        // This check does not depend on actionsShown, so cancel-reconnect can be the only action
        // or the fourth one.
        if (cancelReconnectShown) {
            builder.addAction(
                R.drawable.ic_action_delete_dark,
                service.getString(R.string.cancel_reconnect),
                action("koeln.becker.nomla.action.NOTIFICATION_CANCEL_RECONNECT"),
            )
        }

        builder.setContentIntent(openChannelsIntent(service))
        return builder.build()
    }

    private fun action(action: String): PendingIntent =
        NotificationActionReceiver.pendingIntent(service, action)

    companion object {
        private val TAG = NomlaConnectionNotification::class.java.name

        // startForeground and notify share this id, so each update replaces the foreground
        // notification instead of adding a second one.
        private const val NOTIFICATION_ID = 1

        internal const val CHANNEL_ID = "connection_status"

        fun create(service: Service, contentText: String): NomlaConnectionNotification =
            NomlaConnectionNotification(service, contentText)
    }
}
