/*
 * Converts a Server to and from a Bundle under fixed keys, so it can travel as a fragment
 * argument; both directions must use the same keys and types.
 */
package koeln.becker.nomla.servers

import android.os.Bundle
import androidx.core.os.bundleOf
import koeln.becker.nomla.mumble.model.Server

private const val ID = "id"
private const val NAME = "name"
private const val HOST = "host"
private const val PORT = "port"
private const val USERNAME = "username"
private const val PASSWORD = "password"

/** The server as a fragment argument, which [toServer] reads back. */
fun Server.toBundle(): Bundle =
    bundleOf(ID to id, NAME to name, HOST to host, PORT to port, USERNAME to username, PASSWORD to password)

/**
 * Missing keys read back as 0 or null.
 */
fun Bundle.toServer(): Server =
    Server(getLong(ID), getString(NAME), getString(HOST), getInt(PORT), getString(USERNAME), getString(PASSWORD))
