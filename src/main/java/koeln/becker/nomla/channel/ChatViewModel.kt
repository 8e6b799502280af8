package koeln.becker.nomla.channel

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import koeln.becker.nomla.Settings
import koeln.becker.nomla.chat.ChatLine
import koeln.becker.nomla.chat.outgoingMessageHtml
import koeln.becker.nomla.session.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The chat of the channel screen: the session's chat log, and who typed messages go to, which
 * the channel list picks.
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
    fun send(text: String): Boolean {
        val session = sessions.connected ?: return false
        val self = session.model.value?.self ?: return false
        if (text.isBlank()) return false
        val html = outgoingMessageHtml(text, settings.isMarkdownEnabled)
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
