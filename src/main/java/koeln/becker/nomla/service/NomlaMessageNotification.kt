package koeln.becker.nomla.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import koeln.becker.nomla.R

/**
 * The notification of the chat messages that arrived while the app was not looked at: a
 * conversation in the channel we are in, with a reply field that sends to that channel through
 * the service's `CHAT_REPLY` action.
 */
class NomlaMessageNotification(private val context: Context) {

    /** Who we are, where, and on which server: the conversation's title. */
    data class Conversation(val selfName: String?, val channelName: String?, val serverName: String?)

    /** The messages shown, oldest first, until [dismiss]. */
    private val messages = mutableListOf<NotificationCompat.MessagingStyle.Message>()
    private var conversation = Conversation(null, null, null)

    fun show(actor: String, message: String, conversation: Conversation) {
        add(message, Person.Builder().setName(actor).build(), conversation)
    }

    /** Adds our own [reply] to the conversation. */
    fun showReply(reply: String, conversation: Conversation) {
        add(reply, null, conversation)
    }

    /** Posts the notification again, which ends the reply field's progress. */
    fun refresh() {
        if (messages.isNotEmpty()) post()
    }

    fun dismiss() {
        messages.clear()
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    private fun add(text: String, sender: Person?, conversation: Conversation) {
        this.conversation = conversation
        messages += NotificationCompat.MessagingStyle.Message(text, System.currentTimeMillis(), sender)
        post()
    }

    private fun post() {
        val self = Person.Builder()
            .setName(conversation.selfName ?: context.getString(R.string.notification_you))
            .build()
        val style = NotificationCompat.MessagingStyle(self)
            .setConversationTitle(listOfNotNull(conversation.channelName, conversation.serverName).joinToString(" · "))
            .setGroupConversation(true)
        messages.forEach(style::addMessage)
        val reply = NotificationCompat.Action.Builder(
            R.drawable.ic_action_send,
            context.getString(R.string.notification_reply),
            PendingIntent.getService(
                context,
                0,
                Intent(context, NomlaService::class.java).setAction(ACTION_CHAT_REPLY),
                // The reply text is filled in by the system: the intent stays mutable.
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        ).addRemoteInput(RemoteInput.Builder(KEY_REPLY).setLabel(context.getString(R.string.notification_reply)).build())
            .build()
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(openChannelsIntent(context))
            .addAction(reply)
            .setOnlyAlertOnce(false)
            .build()
        postNotification(context, NOTIFICATION_ID, notification)
    }

    companion object {
        internal const val CHANNEL_ID = "messages"
        /** 1 is the connection notification, 3 the reconnect prompt. */
        private const val NOTIFICATION_ID = 2
        private const val ACTION_CHAT_REPLY = "koeln.becker.nomla.action.CHAT_REPLY"
        private const val KEY_REPLY = "reply"

        /** The text typed into the reply field of the notification that sent [intent]. */
        fun replyText(intent: Intent): CharSequence? = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_REPLY)
    }
}
