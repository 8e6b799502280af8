package koeln.becker.nomla.mumble.util

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The process-wide log: every record goes to each added [Sink], from whichever thread logs it.
 */
object NomlaLog {

    /** Receives the log records. */
    interface Sink {
        fun log(level: Level, tag: String, message: String, error: Throwable?)
    }

    /** Record severity; the initials differ, so a line can show just the first letter. */
    enum class Level { VERBOSE, DEBUG, WARN, ERROR }

    private val sinks = CopyOnWriteArrayList<Sink>()

    fun addSink(sink: Sink) {
        sinks.addIfAbsent(sink)
    }

    fun v(tag: String, msg: String) = log(Level.VERBOSE, tag, msg, null)

    fun d(tag: String, msg: String, t: Throwable? = null) = log(Level.DEBUG, tag, msg, t)

    fun w(tag: String, msg: String, t: Throwable? = null) = log(Level.WARN, tag, msg, t)

    fun e(tag: String, msg: String, t: Throwable? = null) = log(Level.ERROR, tag, msg, t)

    private fun log(level: Level, tag: String, message: String, error: Throwable?) {
        for (sink in sinks) sink.log(level, tag, message, error)
    }
}
