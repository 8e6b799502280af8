package koeln.becker.nomla.ui

import android.content.Context
import androidx.annotation.StringRes
import koeln.becker.nomla.app.AppContainer
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * App-wide user-facing messages that should reach the user even when no screen currently collects
 * them.
 *
 * The queue is buffered so a post made while nobody collects is still
 * delivered once a collector starts.
 */
class AppMessages {

    private val pending = Channel<String>(Channel.BUFFERED)

    /**
     * receiveAsFlow hands each message to only one collector, even when several collect at once.
     */
    val messages: Flow<String> = pending.receiveAsFlow()

    fun post(text: String) {
        // The result is ignored: once the buffer is full, trySend fails and the message is
        // dropped.
        pending.trySend(text)
    }

    companion object {
        fun get(context: Context): AppMessages = AppContainer.of(context).appMessages

        fun post(context: Context, @StringRes text: Int) {
            get(context).post(context.getString(text))
        }
    }
}
