package koeln.becker.nomla.mumble.model

/**
 * The whisper targets in use, by voice-target id. Whispers get the ids 1..30: 0 is normal talk and
 * 31 the server loopback.
 */
class WhisperTargetList {
    private val targets = arrayOfNulls<WhisperTarget>(LAST_ID - FIRST_ID + 1)

    /** The target registered under [id], or null. */
    operator fun get(id: Byte): WhisperTarget? = targets.getOrNull(id - FIRST_ID)

    /** Stores [target] under the lowest free id and returns that id; a negative id when all are taken. */
    fun append(target: WhisperTarget): Byte {
        val index = targets.indexOf(null)
        if (index < 0) return FULL
        targets[index] = target
        return (index + FIRST_ID).toByte()
    }

    /** Makes [id] free again; an id outside 1..30 is ignored. */
    fun free(id: Byte) {
        if (id in FIRST_ID..LAST_ID) targets[id - FIRST_ID] = null
    }

    fun clear() {
        targets.fill(null)
    }

    private companion object {
        const val FIRST_ID = 1
        const val LAST_ID = 30
        const val FULL: Byte = -1
    }
}
