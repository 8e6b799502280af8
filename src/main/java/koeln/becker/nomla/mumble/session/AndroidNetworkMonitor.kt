package koeln.becker.nomla.mumble.session

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler

/**
 * [NetworkMonitor] on the platform's default network: online while there is one, and waiting
 * through a default-network callback delivered on [handler]. Needs ACCESS_NETWORK_STATE.
 */
internal class AndroidNetworkMonitor(
    private val connectivity: ConnectivityManager,
    private val handler: Handler,
) : NetworkMonitor {

    /** The registered callback of the pending wait, if any. */
    private var pending: ConnectivityManager.NetworkCallback? = null

    // The same test as the callback's: a default network exists. A stricter one (say, validated)
    // could report offline right after the callback said available, and the wait would repeat.
    override fun isOnline(): Boolean = connectivity.activeNetwork != null

    override fun awaitNetwork(onAvailable: () -> Unit) {
        stopWaiting()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // One call per wait: a stopped or replaced wait is not told.
                if (pending !== this) return
                stopWaiting()
                onAvailable()
            }
        }
        pending = callback
        // Also called at once when a default network exists already.
        connectivity.registerDefaultNetworkCallback(callback, handler)
    }

    override fun stopWaiting() {
        val callback = pending ?: return
        pending = null
        connectivity.unregisterNetworkCallback(callback)
    }
}
