package koeln.becker.nomla.mumble.net

/**
 * When to try again after a network loss: exponential backoff from [BASE_DELAY_MS], doubling
 * per attempt up to [MAX_DELAY_MS], shortened by up to a quarter by the jitter so that clients
 * dropped together do not return together; after [MAX_ATTEMPTS] it gives up.
 */
class ReconnectPolicy {

    /**
     * The delay before reconnect [attempt] (1 for the first after a success), with [jitter] in
     * [0, 1); null when the policy gives up.
     */
    fun delayFor(attempt: Int, jitter: Double): Long? {
        if (attempt > MAX_ATTEMPTS) return null
        val delay = minOf(BASE_DELAY_MS shl (attempt - 1), MAX_DELAY_MS)
        return (delay * (1 - JITTER_SHARE * jitter)).toLong()
    }

    private companion object {
        const val BASE_DELAY_MS = 2_000L
        const val MAX_DELAY_MS = 60_000L
        /** About ten minutes of trying: 2 + 4 + 8 + 16 + 32 s, then a minute each. */
        const val MAX_ATTEMPTS = 12
        const val JITTER_SHARE = 0.25
    }
}
