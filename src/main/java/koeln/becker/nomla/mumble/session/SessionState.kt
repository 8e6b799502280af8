/*
 * Defines a sealed set of session states, so a `when` over them can be exhaustive; three states
 * carry an optional DisconnectReason, and ConnectionLost also carries a delay and an attempt
 * count.
 */
package koeln.becker.nomla.mumble.session

/**
 * The lifecycle states of a session.
 */
public sealed interface SessionState {
    data object Connecting : SessionState
    data object Connected : SessionState
    data class Reconnecting(val reason: DisconnectReason?) : SessionState
    data class ConnectionLost(val reconnectInMillis: Long, val attempt: Int, val reason: DisconnectReason?) :
        SessionState
    data class Disconnected(val reason: DisconnectReason? = null) : SessionState
}
