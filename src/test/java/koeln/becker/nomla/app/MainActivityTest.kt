/*
 * Drives MainActivity under Robolectric against the murmurd from MurmurdTest, with favourites
 * written to the repository before launch and the session watched through SessionManager. Each
 * test launches the activity and acts on views, dialogs or menus. It then polls with await until
 * the session state, the stored servers or the shown page reach the expected value, because
 * connecting and repository writes finish asynchronously. The channel page comes from a
 * FragmentFactory as ChannelStandIn, so only its arrival is checked. After each test any open
 * session is closed and the looper is run once more.
 */
package koeln.becker.nomla.app

import koeln.becker.nomla.awaitOnMainLooper
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration

import koeln.becker.nomla.BuildConfig
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.databinding.ConnectionBannerBinding
import koeln.becker.nomla.databinding.ServerListRowBinding
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.MumbleServer
import koeln.becker.nomla.mumble.MurmurdTest
import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.session.SessionState
import koeln.becker.nomla.servers.ServerListFragment
import koeln.becker.nomla.service.openChannelsIntent
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.util.NomlaTrustStore
import koeln.becker.nomla.util.Orbot

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/**
 * The launcher activity as the app runs it, with the favourites of the repository and murmurd on
 * 127.0.0.1: connecting from the list, the edit dialog and the ⋮ menu, the guided connect's dialogs,
 * the quick start, the news and the way to the channel screen.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : MurmurdTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use calls SessionManager.get(app) again instead of holding one reference.
     */
    private val sessions get() = SessionManager.get(app)
    private val repository get() = NomlaRepository.get(app)

    @Before
    fun trustTheServer() {
        // Pins murmurd's certificate for the host so a connect goes through without the trust
        // dialog; the trust test clears this pin to get the dialog back.
        NomlaTrustStore.pinCertificate(app, MumbleServer.HOST, server.certificate)
    }

    @After
    fun close() {
        // Closes a session the test left open, if there is one; idle then lets work posted by the
        // close run before the next test starts.
        sessions.session.value?.close()
        idle()
    }

    /** Runs the main looper a frame on, so layouts and posted work get done. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS))

    /**
     * Waits up to WAIT_MILLIS, 15 s of wall-clock time; unlike idle(), awaitOnMainLooper runs the
     * looper without moving its clock.
     */
    private fun <T> await(what: String, read: () -> T?): T = awaitOnMainLooper(what, WAIT_MILLIS, read)

    /**
     * The name doubles as the username. runBlocking returns only after the write, so a launch
     * afterwards finds the row; tests read ids back from stored() rather than expecting one.
     */
    private fun save(name: String, port: Int = server.port, password: String? = null): Server =
        runBlocking { repository.io { addServer(Server(-1, name, MumbleServer.HOST, port, name, password)) } }

    /**
     * Blocks on the repository to read every stored server; the polls call it again on each round.
     */
    private fun stored(): List<Server> = runBlocking { repository.io { servers } }

    /** The activity as the launcher starts it, with a stand-in for the channel screen, which is built elsewhere. */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        // The factory has to be set before setup() runs onCreate, so fragments added while the
        // activity is created are built by it.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        controller.get().supportFragmentManager.fragmentFactory = ChannelStandIn.Factory
        return controller.setup().get()
    }

    class ChannelStandIn : Fragment() {
        object Factory : FragmentFactory() {
            /**
             * Only the class named by MainActivity.CHANNEL_FRAGMENT becomes ChannelStandIn; any
             * other fragment, ServerListFragment among them, is built as usual.
             */
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className == MainActivity.CHANNEL_FRAGMENT) ChannelStandIn() else super.instantiate(classLoader, className)
        }
    }

    /**
     * The fragment in the content frame; the tests tell the pages apart by its class.
     */
    private fun page(activity: MainActivity): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.content_frame)

    /**
     * Polls until the RecyclerView holds exactly count row views; with fewer or more, takeIf gives
     * null and the wait goes on. Each child is bound so its row widgets can be read.
     */
    private fun rows(activity: MainActivity, count: Int): List<ServerListRowBinding> = await("$count rows") {
        activity.findViewById<RecyclerView>(R.id.server_list_grid).children.map(ServerListRowBinding::bind).toList()
            .takeIf { it.size == count }
    }

    /**
     * A dismissed dialog that is still the latest gives null, so the wait continues until a newer
     * dialog shows.
     */
    private fun dialog(what: String): AlertDialog = await(what) { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing } }

    /**
     * Clicks the positive button; whether the dialog then closes is up to its own handling, as the
     * empty-address case shows.
     */
    private fun AlertDialog.confirm() = getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * Collects the text of every TextView under view, depth first; EditTexts and buttons count as
     * TextViews too.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> view.children.flatMap { texts(it) }.toList()
        else -> emptyList()
    }

    @Test
    fun twoSavedServersShowTheirRowsAndATapConnects() {
        save("alice")
        save("bob")
        val activity = launch()
        val rows = rows(activity, 2)
        assertEquals(listOf("alice", "bob"), rows.map { it.serverRowName.text.toString() })

        rows[0].serverCard.performClick()
        await("connected") { sessions.connected }
        val banner = ConnectionBannerBinding.bind(activity.findViewById(R.id.connection_banner))
        // Read right after the connect, while the banner still shows.
        assertEquals("Connecting to ${MumbleServer.HOST}", banner.connectionBannerText.text.toString())
        await("the banner gone") { banner.root.takeIf { !it.isShown } }
        // alice is also the username, because save uses the name for it.
        assertEquals("alice", sessions.connected!!.targetServer!!.username)
        await("the channel screen") { page(activity) as? ChannelStandIn }
    }

    @Test
    fun aLostConnectionCountsDownToTheRetryAndTheBannerCancelsIt() {
        save("ivan")
        val activity = launch()
        rows(activity, 1)[0].serverCard.performClick()
        await("connected") { sessions.connected }
        val banner = ConnectionBannerBinding.bind(activity.findViewById(R.id.connection_banner))
        try {
            // Stops murmurd under the open session; finally restarts it so the tests that follow
            // have a server again.
            server.stop()
            await("the countdown") { banner.connectionBannerCountdown.takeIf { it.isShown } }
            assertEquals(app.getString(R.string.connection_lost), banner.connectionBannerText.text.toString())

            // Cancelling the countdown leaves the session Disconnected instead of retrying, and
            // the banner hides.
            banner.connectionBannerCancel.performClick()
            await("disconnected") { sessions.currentState as? SessionState.Disconnected }
            await("the banner gone") { banner.root.takeIf { !it.isShown } }
        } finally {
            server.restart()
        }
    }

    @Test
    fun theToolbarDisconnects() {
        save("carol")
        val activity = launch()
        rows(activity, 1)[0].serverCard.performClick()
        await("connected") { sessions.connected }

        // clickMenuItem is true only when the activity handles the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_disconnect))
        await("disconnected") { sessions.currentState as? SessionState.Disconnected }
        await("the favourites again") { page(activity) as? ServerListFragment }
    }

    @Test
    fun theEditDialogStoresAServerAndRefusesAnEmptyAddress() {
        val activity = launch()
        await("the empty list") { activity.findViewById<View>(R.id.server_list_empty_add).takeIf { it.isShown } }.performClick()
        val dialog = dialog("the edit dialog")
        dialog.findViewById<EditText>(R.id.server_edit_name)!!.setText("dave")
        // With no host entered, confirming keeps the dialog open, puts invalid_host on the host
        // field and stores nothing.
        dialog.confirm()
        idle()
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.invalid_host), dialog.findViewById<TextInputLayout>(R.id.server_edit_host_layout)!!.error)
        assertEquals(emptyList<Server>(), stored())

        dialog.findViewById<EditText>(R.id.server_edit_host)!!.setText(MumbleServer.HOST)
        dialog.confirm()
        val saved = await("the stored server") { stored().singleOrNull() }
        // Fields left empty take defaults: port 64738, Mumble's standard port, the username from
        // Settings, and no password.
        assertEquals(Server(saved.id, "dave", MumbleServer.HOST, 64738, Settings.getInstance(app).defaultUsername, null), saved)
        assertEquals("dave", rows(activity, 1)[0].serverRowName.text.toString())
    }

    @Test
    fun theMoreMenuEditsSharesAndDeletesAFavourite() {
        save("erin")
        val activity = launch()
        // Opens the row's ⋮ menu and calls its click listener directly with item; the row is
        // looked up again for each choice.
        fun choose(item: Int) {
            rows(activity, 1)[0].serverRowMore.performClick()
            val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        }

        choose(R.id.menu_server_edit)
        val edit = dialog("the edit dialog")
        // Prefilled with erin, the username that save gave the server.
        assertEquals("erin", edit.findViewById<EditText>(R.id.server_edit_username)!!.text.toString())
        edit.findViewById<EditText>(R.id.server_edit_name)!!.setText("Erin's")
        edit.confirm()
        await("the new name") { stored().singleOrNull()?.takeIf { it.name == "Erin's" } }

        choose(R.id.menu_server_share)
        // Share starts a chooser; the text sits in the intent it wraps under EXTRA_INTENT and
        // carries the new name and murmurd's port.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Join me on the Mumble server Erin's: mumble://${MumbleServer.HOST}:${server.port}/", shared.getStringExtra(Intent.EXTRA_TEXT))

        choose(R.id.menu_server_delete)
        // Delete asks first; only the confirmation removes the row and the stored server.
        dialog("the confirmation").confirm()
        await("the empty list") { activity.findViewById<View>(R.id.server_list_grid_empty).takeIf { it.isShown } }
        await("the server removed") { stored().takeIf { it.isEmpty() } }
    }

    @Test
    fun theServersOwnCertificateIsTrustedThroughTheDialog() {
        // Removes the pin made in @Before, so the connect meets an unknown certificate.
        NomlaTrustStore.clearTrustStore(app)
        save("frank")
        val activity = launch()
        rows(activity, 1)[0].serverCard.performClick()

        val trust = dialog("the trust dialog")
        // errorShown is true while the trust dialog is up and false again once connected.
        assertTrue(sessions.errorShown.value)
        trust.confirm()
        await("connected") { sessions.connected }
        assertFalse(sessions.errorShown.value)
    }

    @Test
    fun aWrongPasswordIsAskedForAgainAndTheRightOneConnects() {
        // A second server that wants letmein; the favourite is saved with guess, so the first
        // attempt is refused. use stops that server after the block.
        MumbleServer.start(password = "letmein").use { guarded ->
            NomlaTrustStore.pinCertificate(app, MumbleServer.HOST, guarded.certificate)
            save("grace", guarded.port, "guess")
            val activity = launch()
            rows(activity, 1)[0].serverCard.performClick()

            val again = dialog("the password dialog")
            again.findViewById<EditText>(R.id.text_input)!!.setText("letmein")
            again.confirm()
            await("connected") { sessions.connected }
            // The accepted password has replaced the stored guess.
            assertEquals("letmein", stored().single().password)
        }
    }

    @Test
    fun theQuickStartKeepsTheNicknameAddsTheFavouriteAndConnects() {
        // The tests' hosts file points QuickStartServer.HOST at this machine.
        MumbleServer.start(port = QuickStartServer.PORT).use { quick ->
            NomlaTrustStore.pinCertificate(app, QuickStartServer.HOST, quick.certificate)
            val activity = launch()
            await("the quick start") { activity.findViewById<View>(R.id.server_list_empty_quick_start).takeIf { it.isShown } }.performClick()
            val name = dialog("the nickname dialog")
            name.findViewById<EditText>(R.id.text_input)!!.setText("quinn")
            name.confirm()

            // Waits until the session model holds its own user, that is, until joining has
            // finished.
            val self = await("joined") { sessions.connected?.model?.value?.self }
            assertEquals("quinn", self.name)
            assertEquals("quinn", Settings.getInstance(app).defaultUsername)
            // The quick start also turns on the client certificate and stores the server as a
            // favourite.
            assertTrue(Settings.getInstance(app).isUsingCertificate)
            assertEquals(QuickStartServer.HOST, stored().single().host)
        }
    }

    @Test
    fun withTorOnAConnectWaitsForOrbotsProxy() {
        PreferenceManager.getDefaultSharedPreferences(app).edit { putBoolean(Settings.USE_TOR.key, true) }
        // Registers a package named Orbot.PACKAGE_NAME with Robolectric's package manager.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = Orbot.PACKAGE_NAME })
        save("heidi")
        val activity = launch()
        rows(activity, 1)[0].serverCard.performClick()

        // Nothing listens on Orbot's port here.
        await("the message") { texts(activity.window.decorView).firstOrNull { it == app.getString(R.string.orbot_tor_failed) } }
        // The failed proxy left no session behind.
        assertNull(sessions.session.value)
    }

    @Test
    fun theNewsShowOnceAfterAnUpdate() {
        // A version older than the build's, so this launch comes after an update.
        Settings.getInstance(app).lastSeenVersion = "0.0.9"
        launch()
        val news = dialog("the news")
        assertTrue(news.findViewById<TextView>(R.id.news_text_view)!!.text.startsWith(app.getString(R.string.app_news_items_nomla)))
        // The launch stores the current version tag as the last one seen.
        assertEquals(BuildConfig.VERSIONTAG, Settings.getInstance(app).lastSeenVersion)
    }

    @Test
    fun theChosenPushToTalkKeyTalksWhileHeldAndOtherKeysDoNot() {
        // A raw key; the chosen push-to-talk key is volume down.
        PreferenceManager.getDefaultSharedPreferences(app).edit { putInt("pttKey", KeyEvent.KEYCODE_VOLUME_DOWN) }
        Settings.getInstance(app).transmitMode = TransmitMode.PUSH_TO_TALK
        save("pia")
        val activity = launch()
        rows(activity, 1)[0].serverCard.performClick()
        val audio = await("connected") { sessions.connected }.audio

        // true means the activity consumed the key; talking lasts from the down event to the up
        // event.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertTrue(audio.isTalking)
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertFalse(audio.isTalking)
        // Volume up is not the chosen key, so it starts no talking.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertFalse(audio.isTalking)
    }

    @Test
    fun theConnectionNotificationOpensTheChannelScreen() {
        // openChannelsIntent gives a PendingIntent; its shadow returns the wrapped Intent, which
        // launches the activity the way the notification would.
        val activity = launch(shadowOf(openChannelsIntent(app)).savedIntent)
        await("the channel screen") { page(activity) as? ChannelStandIn }
    }

    companion object {
        /**
         * The wall-clock limit for each await.
         */
        private const val WAIT_MILLIS = 15_000L
        /**
         * How far idle() moves the looper clock, about one frame.
         */
        private const val FRAME_MILLIS = 20L
    }
}
