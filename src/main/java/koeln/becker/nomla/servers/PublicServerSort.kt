package koeln.becker.nomla.servers

/** The orders the public server list offers: most users first, or shortest ping first. */
enum class PublicServerSort {
    USERS,
    PING,
}
