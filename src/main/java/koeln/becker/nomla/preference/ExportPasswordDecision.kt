package koeln.becker.nomla.preference

/**
 * What to do about the export password, as decided by [ExportPasswordPolicy].
 */
internal enum class ExportPasswordDecision {
    /** Both fields are empty. Confirm that you really want an unprotected backup. */
    CONFIRM_UNPROTECTED,

    /** The two entries differ, so one of them is a typo. */
    MISMATCH,

    /** They entered the same, non-empty password. */
    EXPORT,
}
