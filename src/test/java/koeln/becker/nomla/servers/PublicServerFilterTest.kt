/*
 * Checks PublicServerFilter.select on five servers, with ping results keyed by address: three
 * answers, one null and one address with no entry at all.
 */
package koeln.becker.nomla.servers

import koeln.becker.nomla.db.PublicServer

import org.junit.Assert.assertEquals
import org.junit.Test

class PublicServerFilterTest {

    private fun server(name: String, country: String, ip: String) =
        PublicServer(name, false, "EU", country, "", ip, 64738, "", "")

    private val quiet = server("Quiet Room", "Germany", "192.0.2.1")
    private val busy = server("Busy room", "Germany", "192.0.2.2")
    private val far = server("Far Room", "Japan", "192.0.2.3")
    private val silent = server("Silent room", "Germany", "192.0.2.4")
    private val other = server("Lobby", "Germany", "192.0.2.5")

    /**
     * The ServerPing values give user counts of 1, 40 and 99 and, in the last field, pings of 20,
     * 90 and 250.
     */
    private val pings = mapOf(
        quiet.address to ServerPing("1.5.0", 1, 50, 72000, 20),
        busy.address to ServerPing("1.5.0", 40, 50, 72000, 90),
        far.address to ServerPing("1.5.0", 99, 100, 72000, 250),
        silent.address to null,
    )

    @Test
    fun keepsTheMatchingServersSortedByUsersOrPing() {
        val servers = listOf(silent, quiet, far, other, busy)
        // The query " room" matches "Quiet Room" and "Busy room" alike, so case is ignored, while
        // Lobby is dropped; the country set drops Far Room.
        val filter = PublicServerFilter(query = " room", countries = setOf("Germany"))
        // The default sort puts most users first, busy with 40 before quiet with 1; silent, with a
        // null ping, comes last.
        assertEquals(listOf(busy, quiet, silent), filter.select(servers, pings))
        // Sorting by ping puts quiet (20) before busy (90); silent stays last.
        assertEquals(listOf(quiet, busy, silent), filter.copy(sort = PublicServerSort.PING).select(servers, pings))
        // Without countries Far Room is kept, and with 99 users it leads.
        assertEquals(listOf(far, busy, quiet, silent), PublicServerFilter(query = "ROOM").select(servers, pings))
    }
}
