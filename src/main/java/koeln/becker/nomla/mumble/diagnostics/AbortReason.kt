package koeln.becker.nomla.mumble.diagnostics

/**
 * Why a diagnostic session ended without its bundle.
 */
enum class AbortReason {
    CANCELLED,
    DISCONNECTED,
    FAILED,
}
