package koeln.becker.nomla.servers

/**
 * User-controlled options for filtering and sorting the public server list. The defaults
 * are no search query, no country selected, and sorting by users.
 */
data class PublicServerFilter(
    val query: String = "",
    val countries: Set<String> = emptySet(),
    val sort: PublicServerSort = PublicServerSort.USERS,
)
