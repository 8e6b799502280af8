/*
 * Tests whether a TCP connect to host and port succeeds within timeoutMs, running the blocking
 * connect on the IO dispatcher.
 */
package koeln.becker.nomla.util

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import koeln.becker.nomla.mumble.util.NomlaLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "PortProbe"

suspend fun isPortOpen(host: String, port: Int, timeoutMs: Int): Boolean = withContext(Dispatchers.IO) {
    try {
        // A timeoutMs of 0 waits without limit.
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        true
    } catch (e: IOException) {
        NomlaLog.d(TAG, "isPortOpen($host, $port): $e")
        // Any IOException, such as a timeout, refusal or unresolved host, is logged and yields
        // false.
        false
    }
}
