/*
 * Drives the app end to end against murmurd under Robolectric. Each test saves a server, connects
 * through startServerConnect, builds MainActivity and clicks a drawer item to reach a page
 * fragment. It then checks what that page shows against the live Session. The certificate pin in
 * the @Before step has to be set before any connect so the app trusts murmurd's certificate. The
 * @After step closes whatever session SessionManager holds and drains the main looper so no
 * callbacks run into the next test.
 */
package koeln.becker.nomla.servers

import koeln.becker.nomla.awaitOnMainLooper
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import koeln.becker.nomla.R
import koeln.becker.nomla.app.MainActivity
import koeln.becker.nomla.app.startServerConnect
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.MumbleServer
import koeln.becker.nomla.mumble.MurmurdTest
import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.util.NomlaTrustStore

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The connected server's information and access tokens, opened from the drawer of the launcher
 * activity while the app is connected to murmurd on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class ServerInfoAndTokensTest : MurmurdTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each read calls SessionManager.get and NomlaRepository.get again
     * instead of keeping an instance captured when the test object was built.
     */
    private val sessions get() = SessionManager.get(app)
    private val repository get() = NomlaRepository.get(app)

    @Before
    fun trustTheServer() {
        NomlaTrustStore.pinCertificate(app, MumbleServer.HOST, server.certificate)
    }

    @After
    fun close() {
        // Idling the main looper after the close runs the callbacks the close posted before the
        // next test starts.
        sessions.session.value?.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every wait passes a label and WAIT_MILLIS to awaitOnMainLooper; callers return null until
     * their condition holds, mostly by turning a value that does not match yet into null with
     * takeIf.
     */
    private fun <T> await(what: String, read: () -> T?): T = awaitOnMainLooper(what, WAIT_MILLIS, read)

    /** Connects the app as [name], then opens the drawer's item titled [item] in the launcher activity. */
    private inline fun <reified F : Fragment> open(name: String, item: Int): Pair<Session, F> {
        // Only the Server returned by addServer, not the one built here, is handed to
        // startServerConnect.
        val saved = runBlocking { repository.io { addServer(Server(-1, "test", MumbleServer.HOST, server.port, name, null)) } }
        startServerConnect(app, saved)
        // The activity is built only after sessions.connected is non-null, and that connected
        // Session is returned to the test together with the page.
        val session = await("$name connected") { sessions.connected }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drawer = activity.findViewById<RecyclerView>(R.id.left_drawer)
        // A drawer row is chosen by comparing its title text with the string for item; the wait
        // repeats because the RecyclerView may have no matching child laid out yet.
        await("the drawer item") {
            drawer.children.firstOrNull { it.findViewById<TextView>(R.id.drawer_item_title)?.text == app.getString(item) }
        }.performClick()
        // The cast as? F gives null while the content frame is empty or holds another fragment
        // type, so the wait lasts until the requested page is shown.
        return session to await("the page") { activity.supportFragmentManager.findFragmentById(R.id.content_frame) as? F }
    }

    @Test
    fun theInformationShowsTheServersVersionAndAMeasuredTcpLatency() {
        val (session, page) = open<ServerInfoFragment>("iris", R.string.information)
        val view = page.requireView()
        val release = session.serverInfo!!.release
        // The version row only has to contain the release string the session received, not equal
        // it.
        await("the version") { view.findViewById<TextView>(R.id.server_info_os_version).text.takeIf { it.contains(release) } }
        // The latency row is read until it no longer ends with the unavailable text. It must then
        // read the label, a colon and a number in ms, for example "<label>: 3.25 ms"; Regex.escape
        // makes any special characters in the label match literally.
        val tcp = await("the TCP latency") {
            view.findViewById<TextView>(R.id.server_info_tcp_latency).text.toString()
                .takeIf { !it.endsWith(app.getString(R.string.user_info_unavailable)) }
        }
        assertTrue(tcp, Regex("^${Regex.escape(app.getString(R.string.tcp_encryption_mode))}: [0-9.]+ ms$").matches(tcp))
        // The 72000 bit/s bandwidth that ServerPingerTest reads from the same murmurd is expected
        // here as "72 kbit/s".
        assertEquals(app.getString(R.string.server_info_max_bandwidth, "72 kbit/s"), view.findViewById<TextView>(R.id.server_info_max_bandwidth).text)
    }

    @Test
    fun aTokenIsStoredAndSentAnEmptyOneIsNotAddedAndDeletingRemovesIt() {
        val (session, page) = open<TokensFragment>("jack", R.string.drawer_tokens)
        val view = page.requireView()
        // The id comes from the session's target server, and stored() queries the database anew on
        // every call, so each assertion sees the rows as they are at that moment.
        val server = session.targetServer!!.id
        fun stored() = runBlocking { repository.io { getAccessTokens(server) } }
        val field = view.findViewById<EditText>(R.id.tokenField)
        val list = view.findViewById<RecyclerView>(R.id.tokenList)

        // The blank token, were it added, would be stored before the next one.
        field.setText("  ")
        view.findViewById<View>(R.id.tokenAddButton).performClick()
        // The spaces around the token have to be trimmed: both the session and the database must
        // hold exactly "secret".
        field.setText(" secret ")
        view.findViewById<View>(R.id.tokenAddButton).performClick()
        await("the token sent") { session.config.accessTokens.takeIf { it == listOf("secret") } }
        assertEquals(listOf("secret"), stored())
        // Child 0 is the only row, because exactly one token was accepted.
        val row = await("the token's row") { list.getChildAt(0) }
        assertEquals("secret", row.findViewById<TextView>(R.id.tokenItemTitle).text.toString())

        // Deleting the row has to empty the session's token list, the stored tokens and the
        // RecyclerView.
        row.findViewById<View>(R.id.tokenItemDelete).performClick()
        await("the token withdrawn") { session.config.accessTokens.takeIf { it.isEmpty() } }
        assertEquals(emptyList<String>(), stored())
        await("the empty list") { list.takeIf { it.childCount == 0 } }
    }

    companion object {
        /**
         * Upper bound in milliseconds for each single await, not for the whole test.
         */
        private const val WAIT_MILLIS = 20_000L
    }
}
