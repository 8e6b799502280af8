package koeln.becker.nomla.session

import koeln.becker.nomla.mumble.Session

/**
 * Data class, so equals and hashCode compare both targetName and active.
 */
data class WhisperSnapshot(
    val targetName: String?,
    val active: Boolean,
) {
    companion object {
        /**
         * The whisper target [session] has armed, named after its user or channel (null when the
         * model does not hold it), and whether our voice goes to it; null while none is armed.
         */
        fun of(session: Session): WhisperSnapshot? {
            val target = session.actions.whisperTarget?.createTarget() ?: return null
            val model = session.model.value
            val name = if (target.sessionCount > 0) {
                model?.user(target.getSession(0))?.name
            } else {
                model?.channel(target.channelId)?.name
            }
            return WhisperSnapshot(name, session.actions.isWhisperActive)
        }
    }
}
