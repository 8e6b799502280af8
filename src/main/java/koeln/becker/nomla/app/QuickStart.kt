package koeln.becker.nomla.app

import koeln.becker.nomla.Settings
import koeln.becker.nomla.db.NomlaDatabase
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.model.Server

/**
 * The first-run "quick start" path: make sure a client certificate exists, then join the quick
 * start server under a nickname and keep it as a favourite.
 *
 * @param settings the preference source the nickname is stored in.
 * @param repository the store the favourite server is saved into.
 * @param label the name given to the saved server.
 * @param generateCertificate creates a client certificate.
 * @param connect starts the session for the saved server.
 */
class QuickStart(
    private val settings: Settings,
    private val repository: NomlaRepository,
    private val label: String,
    private val generateCertificate: suspend () -> Boolean,
    private val connect: (Server) -> Unit,
) {
    /**
     * Generates a client certificate unless one is already in use.
     *
     * @return `true` when a certificate is in use, otherwise the result of [generateCertificate].
     */
    suspend fun prepare(): Boolean =
        (settings.isUsingCertificate || generateCertificate())

    /**
     * Joins under [nickname] and remembers both the nickname and the server it was joined on.
     *
     * @return `false` when [nickname] is invalid; nothing was touched.
     */
    suspend fun join(nickname: String): Boolean {
        // Trimmed before checking, so the stored nickname and the server's username are exactly
        // the string that passed validation.
        val username = nickname.trim()
        // Returns before any write, so an invalid nickname leaves both settings and the repository
        // unchanged.
        if (!isValidNickname(username)) return false

        settings.defaultUsername = username
        // Lookup and add-or-update run in one io block on the database, and connect receives the
        // server that block returned.
        val server = repository.io { saveFavourite(this, username) }
        connect(server)
        return true
    }

    private fun saveFavourite(database: NomlaDatabase, username: String): Server {
        // Host names compare case-insensitively; if several favourites share the host, only the
        // first is reused.
        val existing = database.servers.firstOrNull { server ->
            server.host.equals(QuickStartServer.HOST, ignoreCase = true)
        }

        if (existing == null) {
            return database.addServer(
                Server(
                    id = -1,
                    name = label,
                    host = QuickStartServer.HOST,
                    port = QuickStartServer.PORT,
                    username = username,
                    password = null,
                ),
            )
        }

        val updated = existing.copy(username = username)
        // Skips the write when the stored username already matches.
        if (updated != existing) {
            database.updateServer(updated)
        }
        return updated
    }

    companion object {
        /** Letters, marks, digits and a few punctuation characters; no whitespace. */
        private val NICKNAME = Regex("[\\p{L}\\p{M}\\p{N}_\\-=\\[\\]{}()@|.]+")

        /**
         * Counted in UTF-16 chars, the same unit the dialog's length filter uses.
         */
        const val MAX_NICKNAME_LENGTH = 128

        fun isValidNickname(nickname: String): Boolean =
            nickname.length <= MAX_NICKNAME_LENGTH && NICKNAME.matches(nickname)
    }
}
