/*
 * Names the network table and its fifteen columns, in the same order as the NetworkReading fields
 * before its extra map.
 */
package koeln.becker.nomla.mumble.diagnostics

/** Column names of the network table. */
internal object NetworkColumns {
    const val TABLE = "network"

    val NAMES =
        listOf(
            "using_udp",
            "tcp_ping_ms",
            "tcp_ping_var_ms",
            "udp_ping_ms",
            "udp_ping_var_ms",
            "good",
            "late",
            "lost",
            "resync",
            "remote_good",
            "remote_late",
            "remote_lost",
            "remote_resync",
            "so_sndbuf",
            "so_rcvbuf",
        )
}
