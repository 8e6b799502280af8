package koeln.becker.nomla.mumble.util

/** Where the voice stack reports what the user should learn of, by severity. */
public interface NomlaLogger {
    fun logInfo(message: String)
    fun logWarning(message: String)
    fun logError(message: String)
}
