package koeln.becker.nomla.chat

/**
 * Feedback for the save and share image actions. Each surface decides how the
 * feedback is displayed.
 */
interface ImageActionFeedback {
    /** Shows [text]; [onAction] runs when the user taps [action]. */
    fun show(
        text: Int,
        action: Int,
        onAction: () -> Unit,
    )
}
