/*
 * Polls a transport-statistics source while the hub reports diagnostics as active. Each poll
 * publishes a reading to the hub and, if a recording is armed, appends a float row to it. start
 * launches one collector on the given scope; each change of the hub's active flag cancels the
 * running session, and a true value begins a new one. stop cancels the collector and clears the
 * published network reading.
 */
package koeln.becker.nomla.mumble.diagnostics

import koeln.becker.nomla.mumble.net.TransportStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Samples the network every 100 ms, but only while live diagnostics are
 * active.
 */
class DiagnosticsSampler(
    private val hub: DiagnosticsHub,
    private val scope: CoroutineScope,
    private val transport: () -> TransportStats?,
    private val extra: () -> Map<String, Float> = { emptyMap() },
) {
    // Null until start; start uses it to ignore repeat calls, and stop resets it so start can
    // launch again.
    private var job: Job? = null
    // UDP state from the previous sample, or null before a session's first sample, so that first
    // sample reports no transport change.
    private var lastUsingUdp: Boolean? = null

    fun start() {
        if (job != null) return
        job = scope.launch {
            // collectLatest cancels the running session whenever the active value changes, so a
            // false value ends sampling and its finally clears the reading.
            hub.active.collectLatest { active -> if (active) sampleWhileActive() }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Cleared here as well because cancel does not wait for the session's finally block to
        // run.
        hub.network = null
    }

    /** One monitoring session. `collectLatest` around this restarts it. */
    internal suspend fun sampleWhileActive() {
        // Reset per session so a UDP/TCP switch across a pause is not reported as a transport
        // change.
        lastUsingUdp = null
        try {
            while (hub.isActive) {
                sample()
                delay(DiagnosticsLimits.NETWORK_SAMPLE_MS)
            }
        } finally {
            // Runs on cancellation as well as on normal exit, so an ended session leaves no
            // network reading behind.
            hub.network = null
        }
    }

    private fun sample() {
        // Without stats the reading is cleared and the change check and recording are skipped;
        // lastUsingUdp keeps its old value.
        val stats = transport() ?: run {
            hub.network = null
            return
        }
        val previous = lastUsingUdp
        lastUsingUdp = stats.usingUdp
        // Example: previous true and now false fires the event with "tcp"; previous null fires
        // nothing.
        previous?.let {
            if (it != stats.usingUdp) {
                hub.event(TRANSPORT_CHANGED, if (stats.usingUdp) "udp" else "tcp")
            }
        }

        hub.network = stats.toReading(extra())
        // Rows are written only while a recording is armed, stamped with the hub's clock, in toRow
        // column order.
        hub.armed?.let { recording ->
            recording.network.write(hub.now(), stats.toRow())
        }
    }

    private fun TransportStats.toReading(extra: Map<String, Float>) = NetworkReading(
        usingUdp = usingUdp,
        tcpPingMs = tcpPingMs,
        tcpPingVarMs = tcpPingVarMs,
        udpPingMs = udpPingMs,
        udpPingVarMs = udpPingVarMs,
        good = good,
        late = late,
        lost = lost,
        resync = resync,
        remoteGood = remoteGood,
        remoteLate = remoteLate,
        remoteLost = remoteLost,
        remoteResync = remoteResync,
        sendBufferBytes = socket?.sendBytes,
        receiveBufferBytes = socket?.receiveBytes,
        extra = extra,
    )

    /** The recording row: plain floats, NaN for the absent socket counters. */
    private fun TransportStats.toRow() = floatArrayOf(
        if (usingUdp) 1f else 0f,
        tcpPingMs, tcpPingVarMs, udpPingMs, udpPingVarMs,
        good.toFloat(), late.toFloat(), lost.toFloat(), resync.toFloat(),
        remoteGood.toFloat(), remoteLate.toFloat(), remoteLost.toFloat(), remoteResync.toFloat(),
        socket?.sendBytes?.toFloat() ?: Float.NaN,
        socket?.receiveBytes?.toFloat() ?: Float.NaN,
    )

    companion object {
        // Event name passed to hub.event when the transport flips between UDP and TCP.
        const val TRANSPORT_CHANGED = "transport_changed"
    }
}
