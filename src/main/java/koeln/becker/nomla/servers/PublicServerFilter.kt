package koeln.becker.nomla.servers

import koeln.becker.nomla.db.PublicServer

/**
 * User-controlled options for filtering and sorting the public server list. The defaults
 * are no search query, no country selected, and sorting by users.
 */
data class PublicServerFilter(
    val query: String = "",
    val countries: Set<String> = emptySet(),
    val sort: PublicServerSort = PublicServerSort.USERS,
) {

    /**
     * The [servers] whose name holds the query and whose country is selected, in the order of
     * [sort], by their [pings]; servers without an answer come last.
     */
    fun select(servers: List<PublicServer>, pings: Map<ServerAddress, ServerPing?>): List<PublicServer> {
        val matching = servers.filter {
            it.name.contains(query.trim(), ignoreCase = true) && (countries.isEmpty() || it.country in countries)
        }
        return when (sort) {
            PublicServerSort.USERS -> matching.sortedByDescending { pings[it.address]?.users ?: -1 }
            PublicServerSort.PING -> matching.sortedBy { pings[it.address]?.latencyMs ?: Long.MAX_VALUE }
        }
    }
}
