/*
 * Abstracts a session lock that can be acquired, released and checked.
 */
package koeln.becker.nomla.mumble.session

internal interface SessionWakeLock {
    fun acquire()

    fun release()

    fun isHeld(): Boolean
}
