/*
 * Abstracts the session controls MediaKeyHandler drives: connection, transmit mode, muting and
 * talking.
 */
package koeln.becker.nomla.service

import koeln.becker.nomla.mumble.audio.TransmitMode

interface MediaKeyTarget {
    val isConnected: Boolean
    val transmitMode: TransmitMode
    fun toggleSelfMute()
    var isTalking: Boolean
    fun stopTalking()
}
