package koeln.becker.nomla.mumble.net

/**
 * A certificate/key-store trust configuration: the location of the store, its password and its
 * store type.
 */
class TrustStore(
    /** Filesystem path to the trust store. */
    val path: String,
    /** Password for the trust store (`null` if it has none). */
    val password: String?,
    /** Store type, or `null` if not given. */
    val format: String?,
)
