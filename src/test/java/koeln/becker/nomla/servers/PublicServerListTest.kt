/*
 * Runs MainActivity's public server list against a real list server process and two Mumble
 * servers, all started once for the class. The list is served by a Python script on a free port
 * with three entries: one per Mumble server and one at a port that was closed again at once, so
 * that server never answers. Before each test the app container's fetcher factory is pointed at
 * that port, and a watcher session joins the busy server so it has one user. Tests reach the list
 * through the browse button of the empty favourites screen, then wait until every row's ping has
 * answered or failed before reading names, counts and latencies.
 */
package koeln.becker.nomla.servers

import koeln.becker.nomla.awaitOnMainLooper
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.security.Security
import java.time.Duration

import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.app.MainActivity
import koeln.becker.nomla.databinding.ServerListRowBinding
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.MumbleServer
import koeln.becker.nomla.mumble.NomlaSession
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.net.Pkcs12Certificates
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.session.SessionSettings
import koeln.becker.nomla.util.NomlaTrustStore

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/**
 * The public server list of the stand-in list server (stubs/publist), whose servers are two
 * murmurds on 127.0.0.1, one with a user, and a port where nothing answers.
 */
@RunWith(RobolectricTestRunner::class)
// Tall enough for every row.
@Config(qualifiers = "h1200dp")
class PublicServerListTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sessions get() = SessionManager.get(app)
    private lateinit var watcher: NomlaSession

    @Before
    fun pointAtTheStandIn() {
        // The replaced factory makes the list screen fetch from the local script's port.
        AppContainer.of(app).replaceParts { it.copy(newPublicServerFetcher = { PublicServerFetcher("http://127.0.0.1:$listPort/v1/list") }) }
        // Pins the busy server's certificate for MumbleServer.HOST before the watcher connects.
        NomlaTrustStore.pinCertificate(app, MumbleServer.HOST, busy.certificate)
        // The busy server's one user.
        val config = runBlocking {
            NomlaRepository.get(app).io {
                // The watcher's settings are built from the app's Settings and the repository,
                // under the username watcher.
                SessionSettings.forServer(app, Settings.getInstance(app), this, Server(-1, "watch", MumbleServer.HOST, busy.port, "watcher", null))
            }
        }
        // The watcher counts as joined once its model has its own user.
        watcher = NomlaSession(app, config).apply { connect() }
        await("the watcher") { watcher.model.value?.self }
    }

    @After
    fun close() {
        // Closes the watcher and any session a test opened, then lets the looper run what the
        // closes posted.
        watcher.close()
        sessions.session.value?.close()
        idle()
    }

    /**
     * Advances the main looper's clock by one 20 ms frame and runs the tasks that fall due, as a
     * plain idle would not.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS))

    private fun <T> await(what: String, read: () -> T?): T = awaitOnMainLooper(what, WAIT_MILLIS, read)

    /** The public list, reached as from an empty favourites list. */
    private fun open(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The browse button shows only once the favourites list is known to be empty, so it is
        // awaited.
        await("the browse button") { activity.findViewById<View>(R.id.server_list_empty_browse).takeIf { it.isShown } }.performClick()
        return activity
    }

    /** The rows once every server's ping is answered or failed. */
    private fun rows(activity: MainActivity, count: Int): List<ServerListRowBinding> = await("$count pinged rows") {
        // Binds each laid-out child of the grid; while any row still shows its ping progress, or
        // the row count differs from count, the await keeps polling.
        activity.findViewById<RecyclerView>(R.id.server_list_grid).children.map(ServerListRowBinding::bind).toList()
            .takeIf { rows -> rows.size == count && rows.none { it.serverRowPingProgress.isShown } }
    }

    private fun names(activity: MainActivity, count: Int) = rows(activity, count).map { it.serverRowName.text.toString() }

    @Test
    fun theListShowsTheStandInsServersNarrowedAndSorted() {
        val activity = open()
        // Most users first; the server that does not answer last.
        assertEquals(listOf("Busy Paris", "Quiet Bonn", "Gone Berlin"), names(activity, 3))
        // The busy server's row counts the watcher as its one user.
        assertEquals("1/10", rows(activity, 3)[0].serverRowUsercount.text.toString())

        activity.findViewById<View>(R.id.server_sort_ping).performClick()
        // Only the first two servers answer pings; their latencies, parsed from the "N ms" text,
        // must be in rising order.
        val latencies = rows(activity, 3).take(2).map { it.serverRowLatency.text.toString().removeSuffix(" ms").toLong() }
        assertEquals(latencies.sorted(), latencies)
        // The server that does not answer stays last under the ping sort as well.
        assertEquals("Gone Berlin", names(activity, 3).last())

        val search = activity.findViewById<EditText>(R.id.server_search)
        // The list narrows on each edit of the search field, ignoring case.
        search.setText("bonn")
        assertEquals(listOf("Quiet Bonn"), names(activity, 1))
        search.setText("")
        // The chips are "All countries" followed by the list's countries in alphabetical order,
        // France before Germany, although the script lists Germany first.
        val chips = activity.findViewById<ChipGroup>(R.id.server_country_chips).children.map { it as Chip }.toList()
        assertEquals(listOf("All countries", "France", "Germany"), chips.map { it.text.toString() })
        // chips[1] is France, which leaves only Busy Paris.
        chips[1].performClick()
        assertEquals(listOf("Busy Paris"), names(activity, 1))
        assertEquals("1 server", activity.findViewById<TextView>(R.id.server_list_count).text.toString())
    }

    @Test
    fun aTapConnectsUnderTheDefaultNameAndTheMenuAddsAFavourite() {
        val activity = open()
        // Row 0 is Busy Paris under the default most-users sort.
        val row = rows(activity, 3)[0]
        row.serverRowMore.performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's listener directly with the favourite item, as choosing it would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.menu_server_favourite))
        val dialog = await("the edit dialog") { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing } }
        // Accepting the dialog unchanged saves the server under the default username.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Polled until the repository holds exactly one server.
        val saved = await("the favourite") { runBlocking { NomlaRepository.get(app).io { servers } }.singleOrNull() }
        assertEquals(Server(saved.id, "Busy Paris", MumbleServer.HOST, busy.port, Settings.getInstance(app).defaultUsername, null), saved)

        // Connecting opens the channel screen in place of the list.
        row.serverCard.performClick()
        // Tapping the row connects under the default username as well.
        val session = await("connected") { sessions.connected }
        assertEquals(Settings.getInstance(app).defaultUsername, session.targetServer!!.username)
    }

    companion object {
        private const val WAIT_MILLIS = 15_000L
        /**
         * Pause between connection attempts while waiting for the list server's port.
         */
        private const val POLL_MILLIS = 20L
        /**
         * The length of looper time each idle advances.
         */
        private const val FRAME_MILLIS = 20L

        private lateinit var busy: MumbleServer
        private lateinit var quiet: MumbleServer
        private lateinit var list: Process
        private var listPort = 0

        @BeforeClass
        @JvmStatic
        fun startServers() {
            Security.addProvider(Pkcs12Certificates.PROVIDER)
            busy = MumbleServer.start()
            quiet = MumbleServer.start()
            // A port that is bound and closed at once, so nothing listens there: Gone Berlin's
            // address.
            val gone = ServerSocket(0).use { it.localPort }
            // Another free port, released when the socket closes so the script can bind it.
            listPort = ServerSocket(0).use { it.localPort }
            // Each entry gives a name, host, port, country, country code and continent; inheritIO
            // sends the script's output to the test's console.
            list = ProcessBuilder(
                "python3", File("../stubs/publist/publist.py").path, "--port", "$listPort",
                "Gone Berlin,127.0.0.1,$gone,Germany,DE,EU",
                "Quiet Bonn,127.0.0.1,${quiet.port},Germany,DE,EU",
                "Busy Paris,127.0.0.1,${busy.port},France,FR,EU",
            ).inheritIO().start()
            // Polls by opening a socket until the script accepts, failing if the process has died
            // or WAIT_MILLIS has passed.
            val deadline = System.currentTimeMillis() + WAIT_MILLIS
            while (runCatching { Socket("127.0.0.1", listPort).close() }.isFailure) {
                check(list.isAlive && System.currentTimeMillis() < deadline) { "The stand-in list server did not start" }
                Thread.sleep(POLL_MILLIS)
            }
        }

        @AfterClass
        @JvmStatic
        fun stopServers() {
            // Stops the list process and both servers once all tests of the class have run.
            list.destroy()
            quiet.close()
            busy.close()
        }
    }
}
