package koeln.becker.nomla.app

import android.content.Context
import koeln.becker.nomla.R

/**
 * The one server the first-run path joins.
 */
object QuickStartServer {
    /**
     * Favourites are matched on this host, so changing it leaves old entries unmatched and adds a
     * new one.
     */
    const val HOST = "mumble.quickstart.example"
    const val PORT = 64738

    /** The bare domain. */
    const val NAME = "quickstart.example"

    fun label(context: Context): String = context.getString(R.string.quick_start_server_label, NAME)

    /** The hint text, naming the server's address. */
    fun hint(context: Context): String =
        context.getString(R.string.quick_start_hint, HOST)
}
