package koeln.becker.nomla.mumble.net

/**
 * A non-fatal connection problem.
 */
enum class ConnectionWarning {
    UDP_UNAVAILABLE,
    UDP_SEND_FAILED,
    UDP_RECEIVE_FAILED,
    UDP_PING_TIMEOUT,
    /**
     * UDP_RESTORED reports a recovery rather than a problem, yet shares this type.
     */
    UDP_RESTORED,
    UDP_THREAD_FAILED,
    /** Opus is unavailable. */
    NO_OPUS,
}
