package koeln.becker.nomla.preference

/**
 * Decides what to do with the export, given the two password fields as they were filled in.
 *
 * An empty password is an explicit choice rather than an accident: when both fields are empty the
 * user is asked to confirm the unprotected backup.
 */
internal object ExportPasswordPolicy {

    fun decide(password: CharSequence, confirmation: CharSequence): ExportPasswordDecision = when {
        // Checked first, so two empty fields never count as a matching password.
        password.isEmpty() && confirmation.isEmpty() -> ExportPasswordDecision.CONFIRM_UNPROTECTED
        // Compared as strings because a CharSequence such as an editable buffer does not compare
        // by content.
        password.toString() != confirmation.toString() -> ExportPasswordDecision.MISMATCH
        else -> ExportPasswordDecision.EXPORT
    }
}
