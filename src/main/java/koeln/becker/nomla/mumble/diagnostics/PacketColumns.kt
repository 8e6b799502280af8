package koeln.becker.nomla.mumble.diagnostics

/**
 * Columns of the packet stream.
 *
 * <p>Outgoing media is keyed [SELF], incoming media by the sender's Mumble session.
 */
internal object PacketColumns {
    const val TABLE = "packets"

    /** Sender key of outgoing rows. */
    const val SELF = 0f
    /**
     * Direction values are stored as Float, like the sender key.
     */
    const val SENT_DIRECTION = 0f
    const val RECEIVED_DIRECTION = 1f

    const val RECEIVED = "packets_received"

    /**
     * Column indices into NAMES. Keep both in the same order.
     */
    const val DIRECTION = 0
    const val SPEAKER = 1
    const val FRAME_NUMBER = 2
    const val BYTES = 3
    const val TERMINATOR = 4

    val NAMES = listOf("direction", "speaker", "frame_number", "bytes", "terminator")
}
