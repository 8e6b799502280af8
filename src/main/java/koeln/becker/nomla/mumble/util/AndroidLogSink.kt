/*
 * Forwards each NomlaLog record to android.util.Log at the matching priority, with its throwable;
 * it only receives records once passed to NomlaLog.addSink.
 */
package koeln.becker.nomla.mumble.util

import android.util.Log

/** Writes [NomlaLog] records to logcat. */
object AndroidLogSink : NomlaLog.Sink {
    override fun log(level: NomlaLog.Level, tag: String, message: String, error: Throwable?) {
        when (level) {
            NomlaLog.Level.VERBOSE -> Log.v(tag, message, error)
            NomlaLog.Level.DEBUG -> Log.d(tag, message, error)
            NomlaLog.Level.WARN -> Log.w(tag, message, error)
            NomlaLog.Level.ERROR -> Log.e(tag, message, error)
        }
    }
}
