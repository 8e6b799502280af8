package koeln.becker.nomla.mumble.session

import koeln.becker.nomla.mumble.util.NomlaLogger
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The [NomlaEvent] bus and logger a session publishes on.
 *
 * INFO-level [NomlaEvent.Notice]s passed to [emit] are dropped while [isSynchronized] reports
 * false; all other events are always emitted.
 */
public class SessionEvents(
    /**
     * Whether a session is synchronized — sampled at each [emit] call.
     */
    private val isSynchronized: () -> Boolean,
) {
    /**
     * Events on a bounded buffer; when it is full, the oldest entries are dropped so an unconsumed
     * bus can't grow without limit.
     */
    private val mutableEvents = MutableSharedFlow<NomlaEvent>(
        extraBufferCapacity = EVENT_BUFFER,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    public val events: SharedFlow<NomlaEvent> = mutableEvents.asSharedFlow()

    /**
     * The last message passed to [warn], used by [warnOnce] to suppress immediate repeats.
     * `@Volatile` for cross-thread reads and writes.
     */
    @Volatile
    private var lastWarning: String? = null

    /** Logger routing log messages to the bus. */
    public val logger: NomlaLogger = object : NomlaLogger {
        override fun logInfo(message: String) = emit(NomlaEvent.LogMessage(NomlaEvent.Level.INFO, message))
        // Routed through warn so logged warnings also update what warnOnce compares against.
        override fun logWarning(message: String) = warn(message)
        override fun logError(message: String) = emit(NomlaEvent.LogMessage(NomlaEvent.Level.ERROR, message))
    }

    /**
     * Emits a warning and remembers it as the last warning (see [lastWarning]).
     */
    public fun warn(message: String) {
        lastWarning = message
        emit(NomlaEvent.LogMessage(NomlaEvent.Level.WARNING, message))
    }

    /**
     * Emit [message] as a warning only if it differs from the immediately preceding warning.
     */
    public fun warnOnce(message: String) {
        // Only back-to-back repeats are suppressed; any different warning in between lets the
        // message through again.
        if (message != lastWarning) warn(message)
    }

    /**
     * @param event the event to emit. INFO notices are dropped while the session is not synchronized.
     */
    public fun emit(event: NomlaEvent) {
        // Sampled per call, so INFO notices emitted before synchronization are lost rather than
        // deferred.
        if (event is NomlaEvent.Notice && event.level == NomlaEvent.Level.INFO && !isSynchronized()) return
        // tryEmit never suspends here: a full buffer drops its oldest event, and with no
        // collectors the event is discarded because nothing is replayed.
        mutableEvents.tryEmit(event)
    }

    private companion object {
        const val EVENT_BUFFER = 8192
    }
}
