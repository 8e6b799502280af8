/*
 * Legacy UDP packet types, ordered so each ordinal equals the type in a header byte's top three
 * bits.
 */
package koeln.becker.nomla.mumble.net

enum class NomlaUdpMessageType {
    UDPVoiceCELTAlpha,
    /**
     * Ordinal 1: header byte 0x20 shifted right by 5 gives 1, a ping.
     */
    UDPPing,
    UDPVoiceSpeex,
    UDPVoiceCELTBeta,
    UDPVoiceOpus
}
