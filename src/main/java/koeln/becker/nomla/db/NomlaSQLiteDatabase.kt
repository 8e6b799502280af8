/*
 * Keeps the app's favourites, client certificates, pinned channels, access tokens and per-user
 * local settings in one SQLite file opened through SQLiteOpenHelper. Reads go through the private
 * query helper, which binds every argument as a string and maps each cursor row with a lambda;
 * writes use writableDatabase directly. onConfigure runs on each open, so the cascading deletes
 * declared in onCreate take effect. All calls block on disk and are serialized by
 * NomlaRepository's one-thread dispatcher.
 */
package koeln.becker.nomla.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import koeln.becker.nomla.mumble.model.LocalUserSettings
import koeln.becker.nomla.mumble.model.Server

private const val DATABASE_NAME = "nomla.db"
private const val VERSION = 1

/**
 * The [NomlaDatabase] in the app's SQLite file. Ids are never reused, so an id stored elsewhere
 * (the chosen certificate) never names a later row.
 */
class NomlaSQLiteDatabase(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, VERSION), NomlaDatabase {

    override fun onConfigure(db: SQLiteDatabase) {
        // Pinned channels and access tokens are deleted with their server.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT makes SQLite pick an id above any id ever used, even after the highest row
        // was deleted; a plain INTEGER PRIMARY KEY could hand that id out again.
        db.execSQL(
            "CREATE TABLE server (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, " +
                "host TEXT NOT NULL, port INTEGER NOT NULL, username TEXT NOT NULL, password TEXT)",
        )
        db.execSQL(
            "CREATE TABLE certificate (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, " +
                "data BLOB NOT NULL)",
        )
        db.execSQL(
            "CREATE TABLE pinned_channel (server_id INTEGER NOT NULL REFERENCES server(id) " +
                "ON DELETE CASCADE, channel_id INTEGER NOT NULL, PRIMARY KEY (server_id, channel_id))",
        )
        // Without a primary key the same token can be stored twice for a server; removeAccessToken
        // then deletes every copy.
        db.execSQL(
            "CREATE TABLE access_token (server_id INTEGER NOT NULL REFERENCES server(id) " +
                "ON DELETE CASCADE, token TEXT NOT NULL)",
        )
        // Keyed by Server.localVolumeScope, so they hold for every favourite naming that server. A
        // null volume is full volume.
        db.execSQL(
            "CREATE TABLE local_user (scope TEXT NOT NULL, user_key TEXT NOT NULL, volume REAL, " +
                "muted INTEGER NOT NULL DEFAULT 0, ignored INTEGER NOT NULL DEFAULT 0, " +
                "PRIMARY KEY (scope, user_key))",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only version 1 exists.
    }

    override val servers: List<Server>
        get() = query("SELECT id, name, host, port, username, password FROM server ORDER BY id") {
            // Column indexes follow the SELECT order; password is the only nullable column.
            Server(getLong(0), getString(1), getString(2), getInt(3), getString(4), getString(5))
        }

    /**
     * values() leaves out id, so SQLite assigns it and insertOrThrow returns it; a failed insert
     * throws instead of returning -1.
     */
    override fun addServer(server: Server): Server =
        server.copy(id = writableDatabase.insertOrThrow("server", null, values(server)))

    override fun updateServer(server: Server) {
        // Matches by id only; a server whose id was never stored changes no row.
        writableDatabase.update("server", values(server), "id = ?", arrayOf(server.id.toString()))
    }

    override fun removeServer(server: Server) {
        // The pinned_channel and access_token rows of this server go with it, through ON DELETE
        // CASCADE.
        writableDatabase.delete("server", "id = ?", arrayOf(server.id.toString()))
    }

    override val certificates: List<DatabaseCertificate>
        get() = query("SELECT id, name FROM certificate ORDER BY id") {
            DatabaseCertificate(getLong(0), getString(1))
        }

    /**
     * id is the primary key, so at most one row comes back; an unknown id gives an empty list and
     * so null.
     */
    override fun getCertificateData(id: Long): ByteArray? =
        query("SELECT data FROM certificate WHERE id = ?", id) { getBlob(0) }.firstOrNull()

    override fun addCertificate(name: String, data: ByteArray): DatabaseCertificate {
        val values = ContentValues().apply {
            put("name", name)
            put("data", data)
        }
        return DatabaseCertificate(writableDatabase.insertOrThrow("certificate", null, values), name)
    }

    override fun getPinnedChannels(serverId: Long): Set<Int> =
        query("SELECT channel_id FROM pinned_channel WHERE server_id = ?", serverId) { getInt(0) }.toSet()

    override fun setChannelPinned(serverId: Long, channelId: Int, pinned: Boolean) {
        if (pinned) {
            val values = ContentValues().apply {
                put("server_id", serverId)
                put("channel_id", channelId)
            }
            // The (server_id, channel_id) primary key makes pinning an already pinned channel a
            // no-op instead of an error.
            writableDatabase.insertWithOnConflict("pinned_channel", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        } else {
            // Unpinning a channel that is not pinned deletes nothing.
            writableDatabase.delete(
                "pinned_channel",
                "server_id = ? AND channel_id = ?",
                arrayOf(serverId.toString(), channelId.toString()),
            )
        }
    }

    /**
     * A new row gets a rowid above the largest present, so ordering by rowid lists tokens as they
     * were added.
     */
    override fun getAccessTokens(serverId: Long): List<String> =
        query("SELECT token FROM access_token WHERE server_id = ? ORDER BY rowid", serverId) { getString(0) }

    override fun addAccessToken(serverId: Long, token: String) {
        val values = ContentValues().apply {
            put("server_id", serverId)
            put("token", token)
        }
        // With foreign keys on, a serverId with no server row violates the reference and this
        // throws.
        writableDatabase.insertOrThrow("access_token", null, values)
    }

    override fun removeAccessToken(serverId: Long, token: String) {
        writableDatabase.delete("access_token", "server_id = ? AND token = ?", arrayOf(serverId.toString(), token))
    }

    override fun getLocalUsers(scope: String): LocalUserSettings {
        val volumes = HashMap<String, Float>()
        val muted = HashSet<String>()
        val ignored = HashSet<String>()
        // A row ("a", NULL, 1, 0) adds no volume for "a", which then plays at full volume, puts
        // "a" in muted and leaves it out of ignored.
        query("SELECT user_key, volume, muted, ignored FROM local_user WHERE scope = ?", scope) {
            val key = getString(0)
            if (!isNull(1)) volumes[key] = getFloat(1)
            if (getInt(2) != 0) muted += key
            if (getInt(3) != 0) ignored += key
        }
        return LocalUserSettings(volumes, muted, ignored, scope)
    }

    private fun values(server: Server) = ContentValues().apply {
        put("name", server.name)
        put("host", server.host)
        put("port", server.port)
        put("username", server.username)
        put("password", server.password)
    }

    /** Reads each row of [sql], run with [args], into [row]. */
    private fun <T> query(sql: String, vararg args: Any, row: Cursor.() -> T): List<T> =
        readableDatabase.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.row()) }
        }
}
