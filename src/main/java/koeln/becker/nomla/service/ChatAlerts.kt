/*
 * Speaks incoming text messages through a TextToSpeech engine and shows them as notifications. It
 * also sends inline notification replies to the user's current channel. The engine comes from the
 * injected factory and stays null until applyTextToSpeechPreference runs with speech enabled, so
 * no message is spoken before that call. Calling release shuts the engine down and dismisses the
 * notification.
 */
package koeln.becker.nomla.service

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech

import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.chat.NoticeFormatter
import koeln.becker.nomla.chat.outgoingMessageHtml
import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.model.Message
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.session.getServerName
import koeln.becker.nomla.util.HtmlUtils

/**
 * How the service speaks (and notifies) text messages. Owns the TextToSpeech engine and the
 * message notification.
 */
class ChatAlerts(
    private val context: Context,
    private val sessions: SessionManager,
    private val settings: Settings,
    private val newTextToSpeech: (Context, TextToSpeech.OnInitListener) -> TextToSpeech,
) {
    var tts: TextToSpeech? = null
        private set
    private val messageNotification = NomlaMessageNotification(context)

    private val notices by lazy { NoticeFormatter(context) }

    private val ttsInitListener =
        TextToSpeech.OnInitListener { status ->
            if (status == TextToSpeech.ERROR) {
                // Only an ERROR init status is reported, through warnOnce, and the engine
                // reference is kept either way.
                sessions.chat.warnOnce(context.getString(R.string.tts_failed))
            }
        }

    fun onTextMessage(
        session: Session,
        message: Message,
    ) {
        val plainMessage = HtmlUtils.toPlainText(message.message)
        val ttsMessage =
            if (settings.isShortTextToSpeechMessagesEnabled) {
                // Link shortening applies only to the spoken text; the notification always gets
                // the full plain text.
                HtmlUtils.toPlainTextWithShortLinks(message.message) { host ->
                    context.getString(R.string.chat_message_tts_short_link, host)
                }
            } else {
                plainMessage
            }
        val actor = notices.senderName(message)
        // The length limit below counts this whole formatted string, including the sender name and
        // template, not just the message body.
        val spoken = context.getString(R.string.notification_message, actor, ttsMessage)
        // Only speak while connected and not deafened.
        val tts = tts
        // A missing model or self yields null, which is not false, so nothing is spoken. A
        // 260-char string is skipped but can still be notified.
        if (tts != null && spoken.length <= TTS_THRESHOLD && session.model.value?.self?.isSelfDeafened == false) {
            tts.speak(spoken, TextToSpeech.QUEUE_ADD, null)
        }
        if (settings.isChatNotifyEnabled) {
            messageNotification.show(actor, plainMessage, conversation(session))
        }
    }

    private fun conversation(session: Session): NomlaMessageNotification.Conversation {
        val model = session.model.value
        return NomlaMessageNotification.Conversation(
            model?.self?.name,
            model?.selfChannel?.name,
            session.getServerName(),
        )
    }

    fun onChatReply(intent: Intent) {
        // Null when the intent carries no reply text; trimming turns a whitespace-only reply into
        // an empty one.
        val reply = NomlaMessageNotification.replyText(intent)?.trim()?.toString()
        val session = sessions.connected
        val selfChannel = session?.model?.value?.selfChannel
        // With no connected session or no current channel there is nowhere to send, so the
        // notification is removed.
        if (session == null || selfChannel == null) {
            messageNotification.dismiss()
            return
        }
        // Empty or missing replies are not sent; the notification is refreshed instead.
        if (reply.isNullOrEmpty()) {
            messageNotification.refresh()
            return
        }
        val message = outgoingMessageHtml(reply, settings.isMarkdownEnabled)
        session.actions.sendChannelTextMessage(selfChannel.id, message, false)
        messageNotification.showReply(reply, conversation(session))
    }

    fun applyTextToSpeechPreference() {
        val current = tts
        // Only a change in the setting acts, so repeated calls with the same setting do nothing.
        if (current == null && settings.isTextToSpeechEnabled) {
            tts = newTextToSpeech(context, ttsInitListener)
        } else if (current != null && !settings.isTextToSpeechEnabled) {
            current.shutdown()
            tts = null
        }
    }

    fun dismiss() = messageNotification.dismiss()

    fun release() {
        tts?.shutdown()
        messageNotification.dismiss()
    }

    companion object {
        // longest message, in chars, that is spoken aloud
        const val TTS_THRESHOLD = 250
    }
}
