/*
 * Models a connection's state as one of four singleton stages or a Closed value carrying an
 * optional error and a started flag.
 */
package koeln.becker.nomla.mumble.net

import koeln.becker.nomla.mumble.exception.NomlaException

/** High-level state of a connection. */
sealed interface ConnectionState {
    data object Idle : ConnectionState
    data object Connecting : ConnectionState
    data object Established : ConnectionState
    data object Synchronized : ConnectionState
    /**
     * Not a data class, so two Closed values with the same fields are still unequal; compare with
     * "is", not ==.
     */
    class Closed(val error: NomlaException?, val started: Boolean) : ConnectionState
}
