/*
 * Shows and removes one high-priority notification saying the connection was lost, with the error
 * as its text and a reconnect button. Dismissal and the button both go through
 * NotificationActionReceiver pending intents, and hide cancels by the same id that show posts
 * under.
 */
package koeln.becker.nomla.service

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import koeln.becker.nomla.R

class NomlaReconnectNotification(private val context: Context) {
    companion object {
        internal const val CHANNEL_ID = "reconnecting_channel"
        /**
         * Fixed id shared by show and hide, so hide targets exactly what show posted.
         */
        private const val NOTIFICATION_ID = 3
    }

    /**
     * Swiping the notification away sends the dismissed action; tapping the button sends the
     * reconnect action.
     */
    fun show(error : String) {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentTitle(context.getString(R.string.nomlaDisconnected))
            .setContentText(error)
            .setDeleteIntent(
                NotificationActionReceiver.pendingIntent(
                    context,
                    "koeln.becker.nomla.action.NOTIFICATION_PROMPT_DISMISSED"
                )
            )
            .addAction(
                R.drawable.ic_action_move,
                context.getString(R.string.reconnect),
                NotificationActionReceiver.pendingIntent(
                    context,
                    "koeln.becker.nomla.action.NOTIFICATION_RECONNECT"
                )
            )

        postNotification(
            context,
            NOTIFICATION_ID,
            builder.build(),
        )
    }
    /**
     * Cancelling an id that is not showing has no effect.
     */
    fun hide() {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }
}
