package koeln.becker.nomla.channel

import android.graphics.Bitmap
import android.util.Base64
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.io.ByteArrayOutputStream
import koeln.becker.nomla.Settings
import koeln.becker.nomla.chat.ChatLine
import koeln.becker.nomla.chat.outgoingMessageHtml
import koeln.becker.nomla.session.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The server's limit on a message with an image when it sends none: Mumble's usual 128 KiB. */
private const val DEFAULT_IMAGE_MESSAGE_LENGTH = 131072

/** The image message length with which a server sets no limit. */
private const val NO_IMAGE_MESSAGE_LIMIT = 0

/** Each try at fitting a picked image into a message scales it down by this much more. */
private const val IMAGE_SCALE_STEP = 0.75

/** How many sizes of a picked image are tried before it is too large. */
private const val IMAGE_SCALE_TRIES = 10

private const val IMAGE_JPEG_QUALITY = 85

/**
 * The chat of the channel screen: the session's chat log, and who typed messages and picked
 * images go to, which the channel list picks.
 */
class ChatViewModel(private val sessions: SessionManager, private val settings: Settings) : ViewModel() {

    /** Who typed messages go to; null is our own channel. */
    val target = MutableStateFlow<ChatTarget?>(null)

    val lines: StateFlow<List<ChatLine>> get() = sessions.chat.lines

    /** Picks [picked] as the target, or our own channel again when it is the target already. */
    fun toggleTarget(picked: ChatTarget) {
        target.value = picked.takeIf { it != target.value }
    }

    /**
     * Sends [text] to the target, as Markdown when that setting is on, and adds it to the log.
     * Returns false, sending nothing, when [text] is blank or there is no connected session.
     */
    fun send(text: String): Boolean = text.isNotBlank() && sendHtml(outgoingMessageHtml(text, settings.isMarkdownEnabled))

    /**
     * The message with [image] as a JPEG, scaled down until the message fits the server's image
     * message length; null when it does not fit even at the smallest size tried. Blocking.
     */
    fun imageMessage(image: Bitmap): String? {
        val limit = sessions.connected?.model?.value?.serverSettings?.imageMessageLength ?: DEFAULT_IMAGE_MESSAGE_LENGTH
        return generateSequence(1.0) { it * IMAGE_SCALE_STEP }.take(IMAGE_SCALE_TRIES).map { scale ->
            val scaled = Bitmap.createScaledBitmap(
                image, (image.width * scale).toInt().coerceAtLeast(1), (image.height * scale).toInt().coerceAtLeast(1), true,
            )
            val jpeg = ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, IMAGE_JPEG_QUALITY, it) }
            "<img src=\"data:image/jpeg;base64,${Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)}\">"
        }.firstOrNull { limit == NO_IMAGE_MESSAGE_LIMIT || it.length <= limit }
    }

    /**
     * Sends [html] as it is to the target and adds it to the log. Returns false, sending nothing,
     * when there is no connected session.
     */
    fun sendHtml(html: String): Boolean {
        val session = sessions.connected ?: return false
        val self = session.model.value?.self ?: return false
        when (val to = target.value) {
            is ChatTarget.User -> session.actions.sendUserTextMessage(to.session, html)
            is ChatTarget.Channel -> session.actions.sendChannelTextMessage(to.id, html, false)
            null -> session.actions.sendChannelTextMessage(self.channel, html, false)
        }
        sessions.chat.add(self.name, html)
        return true
    }

    fun clear() = sessions.chat.clear()

    companion object {
        val factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val app = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
                ChatViewModel(SessionManager.get(app), Settings.getInstance(app))
            }
        }
    }
}

/**
 * One instance is shared by the parent fragment's children; access throws if there is no parent
 * fragment.
 */
public fun Fragment.parentChatViewModel() : Lazy<ChatViewModel> = viewModels<ChatViewModel>(
    ownerProducer = { requireParentFragment() },
    factoryProducer = { ChatViewModel.factory },
)
