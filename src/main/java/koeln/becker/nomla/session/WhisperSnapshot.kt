package koeln.becker.nomla.session

/**
 * Data class, so equals and hashCode compare both targetName and active.
 */
private data class WhisperSnapshot(
    val targetName: String?,
    val active: Boolean,
)
