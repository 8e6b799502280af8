package koeln.becker.nomla.service

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import koeln.becker.nomla.app.MainActivity
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.ui.isGranted

private const val ACTION_PREFIX = "koeln.becker.nomla.action.NOTIFICATION_"

/**
 * The buttons of the service's notifications: mute, deafen, disconnect and cancel reconnect on
 * the connection notification; reconnect on the reconnect prompt, whose dismissal it hands to
 * the service.
 */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val sessions = SessionManager.get(context)
        when (intent.action) {
            "${ACTION_PREFIX}MUTE" -> sessions.connected?.let(::toggleSelfMute)
            "${ACTION_PREFIX}DEAFEN" -> sessions.connected?.let(::toggleSelfDeafen)
            "${ACTION_PREFIX}DISCONNECT" -> sessions.disconnect()
            "${ACTION_PREFIX}CANCEL_RECONNECT" -> sessions.cancelReconnect()
            "${ACTION_PREFIX}RECONNECT" -> sessions.session.value?.let { sessions.connect(it.config) }
            NomlaService.ACTION_PROMPT_DISMISSED -> NomlaService.promptDismissed(context)
        }
    }

    companion object {
        /** Sends [action] to this receiver; one request code per action keeps the intents apart. */
        fun pendingIntent(context: Context, action: String): PendingIntent = PendingIntent.getBroadcast(
            context,
            action.hashCode(),
            Intent(context, NotificationActionReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE,
        )
    }
}

/** Opens the app's channel screen: the [MainActivity] at it. */
fun openChannelsIntent(context: Context): PendingIntent = PendingIntent.getActivity(
    context,
    0,
    Intent(context, MainActivity::class.java).setAction(MainActivity.ACTION_OPEN_CHANNELS),
    PendingIntent.FLAG_IMMUTABLE,
)

/** Posts [notification] under [id]; nothing while the user has not allowed notifications. */
fun postNotification(context: Context, id: Int, notification: Notification) {
    if (isGranted(context, Manifest.permission.POST_NOTIFICATIONS)) {
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
