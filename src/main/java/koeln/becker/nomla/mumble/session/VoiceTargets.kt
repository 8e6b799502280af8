package koeln.becker.nomla.mumble.session

import koeln.becker.nomla.mumble.model.WhisperTarget
import koeln.becker.nomla.mumble.model.WhisperTargetList
import koeln.becker.nomla.mumble.protocol.ServerCommands
import koeln.becker.nomla.mumble.util.VoiceTargetMode

/** Keeps the active voice-target id, the pipeline, the registered targets, and the event in sync. */
internal class VoiceTargets(
    private val pipeline: (Byte) -> Unit,
    private val emit: (NomlaEvent) -> Unit,
) {
    private val whisperTargetList = WhisperTargetList()
    /**
     * 0 means no whisper target is armed; it is also the default transmit id.
     */
    private var armedWhisperId = 0.toByte()
    private var currentId = 0.toByte()

    /**
     * The active transmit target. Setting it checks the id, passes it to the pipeline
     * and emits [NomlaEvent.VoiceTargetChanged].
     */
    var id: Byte
        get() = currentId
        set(value) {
            // Only ids 0..31 pass: 0x1f allows 5 bits, so 0x20 fails.
            require((value.toInt() and 0x1f.inv()) == 0) { "Target ID must be at most 5 bits." }
            currentId = value
            pipeline(value)
            emit(NomlaEvent.VoiceTargetChanged(VoiceTargetMode.fromId(value)))
        }

    val mode: VoiceTargetMode
        get() = VoiceTargetMode.fromId(currentId)

    val whisperTarget: WhisperTarget?
        get() = if (armedWhisperId > 0) whisperTargetList[armedWhisperId] else null

    /** True while the armed whisper target is the active transmit id. */
    val isWhisperActive: Boolean
        get() = armedWhisperId > 0 && id == armedWhisperId

    /**
     * Frees the previously armed target, registers [target] with the server and arms it.
     * When [activate] is true the target also becomes the active transmit id; when false
     * the active id returns to the default one. Returns false when no id could be allocated.
     */
    fun whisperTo(
        target: WhisperTarget,
        activate: Boolean,
        commands: ServerCommands,
    ): Boolean {
        // The old target is freed first so its slot can be reused by the append.
        if (armedWhisperId > 0) whisperTargetList.free(armedWhisperId)
        val newId = whisperTargetList.append(target)
        // A negative id means no slot was free, and nothing has been registered.
        if (newId < 0) return false
        // Registered with the server before arming, so the transmit id is never an unregistered
        // target.
        commands.registerVoiceTarget(newId, target.createTarget())
        armedWhisperId = newId
        id = if (activate) newId else 0.toByte()
        return true
    }

    /** Enters or leaves the armed whisper target (PTT press / release). */
    fun setWhisperActive(active: Boolean) {
        // Without an armed target, PTT leaves the current id unchanged.
        if (armedWhisperId <= 0) return
        id = if (active) armedWhisperId else 0.toByte()
    }

    /** Frees the armed whisper target and returns to the default target. */
    fun stopWhispering() {
        val armed = armedWhisperId
        if (armed <= 0) return
        whisperTargetList.free(armed)
        armedWhisperId = 0
        id = 0.toByte()
    }

    /** Silently returns the active target to the default one (no pipeline update, no event). */
    fun resetTarget() {
        // Only the backing field changes; the pipeline keeps its last id.
        currentId = 0.toByte()
    }

    /** Drops the target state without notifying the pipeline or emitting an event. */
    fun clear() {
        currentId = 0.toByte()
        armedWhisperId = 0
        whisperTargetList.clear()
    }
}
