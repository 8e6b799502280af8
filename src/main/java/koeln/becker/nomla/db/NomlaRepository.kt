package koeln.becker.nomla.db

import android.content.Context
import koeln.becker.nomla.app.AppContainer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's way to the [NomlaDatabase]: blocks run off the main thread, one at a time in the order
 * they were started, so each block finds the database as the blocks before it left it.
 */
class NomlaRepository(private val database: NomlaDatabase) {
    private val dispatcher = Dispatchers.IO.limitedParallelism(1)

    /** Runs the blocks of [launchIo], which outlive the screen that started them. */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    /** See [PinnedChannels]. */
    val pinnedChannels = PinnedChannels(this)

    suspend fun <T> io(block: NomlaDatabase.() -> T): T = withContext(dispatcher) { database.block() }

    /** Runs [block] without waiting for it. */
    fun launchIo(block: NomlaDatabase.() -> Unit): Job = scope.launch { database.block() }

    companion object {
        /** The app's repository, which its container holds. */
        fun get(context: Context): NomlaRepository = AppContainer.of(context).repository
    }
}
