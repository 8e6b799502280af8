package koeln.becker.nomla.mumble.session

/**
 * Reports whether the device currently has network connectivity, and lets the session wait for
 * the network to return.
 *
 * ### Contract
 *
 * - [isOnline] is a point-in-time check of the current connectivity.
 * - [awaitNetwork] registers a one-shot callback fired when connectivity (re)appears.
 * - [stopWaiting] cancels a pending [awaitNetwork] callback. It must be safe to call when nothing
 *   is pending.
 */
public interface NetworkMonitor {
    /**
     * Register [onAvailable] to be invoked when the network next becomes available.
     *
     * Invoked at most once per registration, and not at all if [stopWaiting] was called in between.
     */
    public fun awaitNetwork(onAvailable: () -> Unit)

    /** Returns true if the device is currently online. */
    public fun isOnline(): Boolean

    /** Stop waiting for a network restore. Must be safe to call when no wait is pending. */
    public fun stopWaiting()
}
