/*
 * Drives the channel screen as the app shows it: the app's session connects through
 * startServerConnect and ChannelFragment shows its tree in a plain activity. Extra NomlaSessions
 * join the same murmurd as other users, in push-to-talk unless a test asks otherwise. The helpers
 * find rows of the list fragment's RecyclerView, open channel menus and user sheets, and fill in
 * dialogs, and every step polls the main looper until the views or a session's model agree. One
 * test drives the tree's flat map directly, and one starts NomlaService to toggle the overlay.
 */
package koeln.becker.nomla.channel

import koeln.becker.nomla.awaitOnMainLooper
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.fragment.app.commitNow
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.slider.Slider

import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.app.startServerConnect
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.MumbleServer
import koeln.becker.nomla.mumble.MurmurdTest
import koeln.becker.nomla.mumble.NomlaSession
import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.mumble.model.UserState
import koeln.becker.nomla.mumble.session.SessionState
import koeln.becker.nomla.service.NomlaService
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.session.SessionSettings
import koeln.becker.nomla.util.NomlaTrustStore

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The channel screen as the app shows it: ChannelFragment in an activity, the app's session
 * connected through startServerConnect, and a second user on the same murmurd on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelScreenTest : MurmurdTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val sessions get() = SessionManager.get(app)
    private val others = mutableListOf<Session>()
    /**
     * Set by show(), so it always points at the list of the screen shown last.
     */
    private lateinit var list: ChannelListFragment

    @Before
    fun trustTheServer() {
        NomlaTrustStore.pinCertificate(app, MumbleServer.HOST, server.certificate)
    }

    @After
    fun close() {
        sessions.session.value?.close()
        others.forEach(Session::close)
        // Runs the main-looper work posted by the closes.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T> await(what: String, read: () -> T?): T = awaitOnMainLooper(what, WAIT_MILLIS, read)

    /** Saves a favourite for [name], connects to it as the server list does and shows the channel screen. */
    private fun connect(name: String, password: String? = null): Session {
        // The password is only given for the superuser, who may create channels.
        val saved = runBlocking { NomlaRepository.get(app).io { addServer(Server(-1, "test", MumbleServer.HOST, server.port, name, password)) } }
        startServerConnect(app, saved)
        val session = await("$name connected") { sessions.connected?.takeIf { it.model.value?.self != null } }
        show(ChannelFragment())
        return session
    }

    private fun show(screen: ChannelFragment) {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.commitNow { add(android.R.id.content, screen) }
        // The channel list is the screen's child fragment, found by its container id once the
        // screen has added it.
        list = await("the channel list") { screen.childFragmentManager.findFragmentById(R.id.list_fragment) as ChannelListFragment? }
    }

    /** A second user on the server, beside the app's session. */
    private fun other(name: String, transmit: TransmitMode = TransmitMode.PUSH_TO_TALK, password: String? = null): Session {
        val config = runBlocking {
            NomlaRepository.get(app).io {
                SessionSettings.forServer(app, Settings.getInstance(app), this, Server(-1, "test", MumbleServer.HOST, server.port, name, password))
            }
        }
        // Push-to-talk by default keeps the other user silent unless a test asks for continuous
        // transmission.
        val session = NomlaSession(app, config.copy(audio = config.audio.copy(transmitMode = transmit)))
        others += session
        session.connect()
        await("$name connected") { session.model.value?.self }
        return session
    }

    /**
     * With the default predicate, any user with that name will do.
     */
    private fun Session.user(name: String, matches: (UserState) -> Boolean = { true }): UserState =
        await("$name in the model") { model.value?.users?.values?.firstOrNull { it.name == name && matches(it) } }

    /**
     * Looked up again at each use, so it follows whichever list is current.
     */
    private val recycler: RecyclerView get() = list.requireView().findViewById(R.id.channelUsers)

    /**
     * Only ChannelRow items are kept, and positions are counted over that list.
     */
    private fun rows(): List<ChannelRow> = (recycler.adapter as ListAdapter<*, *>).currentList.filterIsInstance<ChannelRow>()

    /** The view of the first row that [matches], once the list shows it. */
    private fun rowView(what: String, matches: (ChannelRow) -> Boolean): View = await(what) {
        val position = rows().indexOfFirst(matches)
        // Null while the row is missing or not bound yet, so await polls again.
        if (position < 0) null else recycler.findViewHolderForAdapterPosition(position)?.itemView
    }

    private fun channelRow(name: String): View = rowView("channel $name") { it is ChannelRow.Channel && it.name == name }

    private fun userRow(name: String): View = rowView("$name's row") { it is ChannelRow.User && it.name == name }

    /** The drawable of the talk-state icon in the row of the user called [name]. */
    private fun talkIcon(name: String): Int =
        shadowOf(userRow(name).findViewById<ImageView>(R.id.user_row_talk_highlight).drawable).createdFromResId

    private inline fun <reified F : Fragment> child(): F =
        await(F::class.java.simpleName) { list.childFragmentManager.fragments.filterIsInstance<F>().lastOrNull() }

    /** Opens the channel menu of the channel called [name] and picks [item]. */
    private fun channelMenu(name: String, item: Int) {
        channelRow(name).findViewById<View>(R.id.channel_row_more).performClick()
        val popup = await("the channel menu") { ShadowPopupMenu.getLatestPopupMenu() }
        // A hidden menu item fails the test instead of being clicked anyway.
        assertTrue(popup.menu.findItem(item).isVisible)
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        idle()
    }

    /** Adds a channel called [name] below the root through its menu and the edit dialog. */
    private fun addChannel(name: String, temporary: Boolean = false, description: String = "") {
        channelMenu(ROOT_NAME, R.id.context_channel_add)
        val dialog = child<ChannelEditFragment>().dialog as AlertDialog
        dialog.findViewById<EditText>(R.id.channel_edit_name)!!.setText(name)
        dialog.findViewById<EditText>(R.id.channel_edit_description)!!.setText(description)
        dialog.findViewById<CheckBox>(R.id.channel_edit_temporary)!!.isChecked = temporary
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun userSheet(name: String): UserActionsSheet {
        userRow(name).findViewById<View>(R.id.user_row_more).performClick()
        return child()
    }

    private fun UserActionsSheet.row(title: Int): View {
        val rows = requireView().findViewById<LinearLayout>(R.id.user_actions_rows)
        // Searches the sheet's action rows by title; first() throws if no row has it.
        return (0 until rows.childCount).map(rows::getChildAt)
            .first { it.findViewById<TextView>(R.id.user_action_title).text == app.getString(title) }
    }

    @Test
    fun theTreeShowsTheRootAnAddedSubchannelAndBothUsersWhereTheyAre() {
        // The superuser may create channels, so the channel menu offers "add".
        connect(SUPERUSER, MumbleServer.SUPERUSER_PASSWORD)
        other("bob")
        // bob's row is there before the tree changes.
        userRow("bob")

        // The server moves whoever adds a temporary channel into it.
        addChannel("Lobby", temporary = true)
        // Each row becomes "depth name", with # in front of channels; the wait ends once four rows
        // are shown and the superuser is last.
        val tree = await("the tree") {
            rows().map { row ->
                when (row) {
                    is ChannelRow.Channel -> "${row.depth} #${row.name}"
                    is ChannelRow.User -> "${row.depth} ${row.name}"
                    is ChannelRow.Listener -> "${row.depth} listens ${row.name}"
                }
            }.takeIf { it.size == 4 && it.last() == "2 $SUPERUSER" }
        }
        // Root at depth 0, bob at depth 1 inside it, Lobby at depth 1, and the superuser at depth
        // 2 inside Lobby: users are listed before the subchannels.
        assertEquals(listOf("0 #$ROOT_NAME", "1 bob", "1 #Lobby", "2 $SUPERUSER"), tree)
        // Row 2 is Lobby, and it is flagged as the channel our user is in.
        assertTrue((rows()[2] as ChannelRow.Channel).inCurrent)

        channelRow("Lobby").findViewById<View>(R.id.channel_row_expand).performClick()
        // With Lobby collapsed its one user is hidden, so 4 rows become 3.
        await("lobby collapsed") { rows().takeIf { it.size == 3 } }
        PreferenceManager.getDefaultSharedPreferences(app).edit { putBoolean(Settings.SHOW_USER_COUNT.key, true) }
        // The root counts 2 users: bob and the superuser, who is in the root's subchannel.
        await("the user count") { channelRow(ROOT_NAME).findViewById<TextView>(R.id.channel_row_count).text.takeIf { it == "2" } }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun theTreeHasNoModelOnceTheSessionIsNoLongerConnectedThoughItStillHoldsOne() {
        val bob = other("bob")
        // A session whose state has left Connected while its model is still there.
        val leaving = object : Session by bob {
            override val state = MutableStateFlow<SessionState>(SessionState.Disconnected())
        }
        // The first thing the flat map emits for this session is null, although bob's model is
        // there.
        assertNull(runBlocking { flowOf(leaving).transformLatest(ChannelTreeSessionFlatMap()).first() })
    }

    @Test
    fun joiningAChannelMovesOurUserAndTheOtherSessionSeesIt() {
        val carol = connect("carol")
        val dave = other(SUPERUSER, password = MumbleServer.SUPERUSER_PASSWORD)
        // A temporary channel, into which the server moves dave.
        dave.actions.createChannel(ServerState.ROOT_CHANNEL, "Garden", "", 0, true)
        val channel = await("dave's channel") { carol.model.value?.channels?.values?.firstOrNull { it.name == "Garden" } }

        // The row is matched by id, since names need not be unique.
        rowView("dave's channel") { it is ChannelRow.Channel && it.id == channel.id }
            .findViewById<View>(R.id.channel_row_join).performClick()
        // The move is seen in dave's model, through the server.
        dave.user("carol") { it.channel == channel.id }
        await("carol in dave's channel") {
            val rows = rows()
            val at = rows.indexOfFirst { it is ChannelRow.Channel && it.id == channel.id }
            // The users between the channel's row and the next channel row are its members; carol
            // must be there and flagged as self.
            rows.drop(at + 1).takeWhile { it !is ChannelRow.Channel }.filterIsInstance<ChannelRow.User>()
                .takeIf { users -> users.any { it.name == "carol" && it.isSelf } }
        }
    }

    @Test
    fun theUserSheetsLocalMuteDropsTheUserFromPlaybackAndItsSliderSetsTheirVolume() {
        val erin = connect("erin")
        val frank = other("frank", TransmitMode.CONTINUOUS)
        // frank's session id, which erin's talkStates uses as a key.
        val frankSession = erin.user("frank").session
        // The list shows who talks.
        await("frank talking") { talkIcon("frank").takeIf { it == R.drawable.outline_circle_talking_on } }

        val sheet = userSheet("frank")
        sheet.row(R.string.user_menu_local_mute).performClick()
        // Local mute is a flag in erin's own model.
        erin.user("frank") { it.isLocalMuted }
        // Frank keeps sending, but his voice is no longer played.
        await("frank silenced") { talkIcon("frank").takeIf { it == R.drawable.outline_circle_talking_off } }
        // A real second of waiting, then idling, lets talk states that arrive late settle; after
        // that frank has no entry at all.
        Thread.sleep(SILENCE_MILLIS)
        idle()
        assertEquals(null, erin.talkStates.value[frankSession])
        // frank is not self-muted: the mute only holds on erin's side.
        assertTrue(frank.user("frank").let { !it.isSelfMuted })

        // A tap at the slider's end is its top value, 200 %.
        val slider = await("the laid out slider") { sheet.requireView().findViewById<Slider>(R.id.user_actions_volume_slider).takeIf { it.width > 0 } }
        // The last pixel of the width, at half the height, falls on the slider's top end.
        val x = slider.width - 1f
        val y = slider.height / 2f
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        // 2f is the 200 % shown in frank's row.
        erin.user("frank") { it.localVolume == 2f }
        await("the volume in frank's row") {
            userRow("frank").findViewById<TextView>(R.id.user_row_volume).text.takeIf { it == "200%" }
        }
    }

    @Test
    fun userInformationShowsTheStatisticsTheServerSentForTheOtherUser() {
        connect("gina")
        other("hank")
        userSheet("hank").row(R.string.user_menu_information).performClick()
        val text = (child<UserInfoFragment>().dialog as AlertDialog).findViewById<TextView>(R.id.user_info_text)!!
        // The text reads "loading" until the server's statistics arrive.
        val shown = await("hank's statistics") { text.text.toString().takeIf { it != app.getString(R.string.user_info_loading) } }
        // Without the Register permission, the server sends no client details of another user.
        assertTrue(shown, Regex("${app.getString(R.string.user_info_tcp_ping)}: [0-9.]+ ms").containsMatchIn(shown))
        assertTrue(shown, Regex("${app.getString(R.string.user_info_online)}: [0-9:]+").containsMatchIn(shown))
        assertTrue(shown, shown.contains("${app.getString(R.string.user_info_version)}: ${app.getString(R.string.user_info_unavailable)}"))
    }

    @Test
    fun thePinnedViewShowsThePinnedChannelsOnly() {
        val judy = connect("judy")
        other(SUPERUSER, password = MumbleServer.SUPERUSER_PASSWORD).actions.createChannel(ServerState.ROOT_CHANNEL, "Corner", "", 0, true)
        val corner = await("the corner") { judy.model.value?.channels?.values?.firstOrNull { it.name == "Corner" } }
        channelMenu("Corner", R.id.context_channel_pin)
        // The pinned channels of this server, as a flow from the repository.
        val pins = NomlaRepository.get(app).pinnedChannels.of(judy.targetServer!!.id)
        // Waits for the first non-null emission that holds the corner's id.
        await("the pin") { runBlocking { pins.filterNotNull().first() }.takeIf { corner.id in it } }

        // A pinned screen is shown in a new activity, and list now points at its tree.
        show(ChannelFragment.newInstance(pinned = true))
        await("the pinned tree") { rows().takeIf { it.isNotEmpty() } }
        // Only the pinned channel is shown, not the root.
        assertEquals(listOf(corner.id), rows().filterIsInstance<ChannelRow.Channel>().map { it.id })
        // The superuser was moved into Corner when creating it, so the superuser is its one user
        // row.
        assertEquals(listOf(SUPERUSER), rows().filterIsInstance<ChannelRow.User>().map { it.name })
    }

    @Test
    fun aUserIsMovedToAChannelPickedThroughTheSearch() {
        val admin = connect(SUPERUSER, MumbleServer.SUPERUSER_PASSWORD)
        val kim = other("kim")
        admin.actions.createChannel(ServerState.ROOT_CHANNEL, "Attic", "", 0, true)
        val attic = await("the attic") { admin.model.value?.channels?.values?.firstOrNull { it.name == "Attic" } }

        userSheet("kim").row(R.string.user_menu_move).performClick()
        val dialog = child<ChannelMoveFragment>().dialog as AlertDialog
        // The search for "att" must leave exactly one result, Attic, and that result is tapped.
        dialog.findViewById<EditText>(R.id.channel_move_search)!!.setText("att")
        val picks = dialog.findViewById<RecyclerView>(R.id.channel_move_list)!!
        await("the search result") { picks.findViewHolderForAdapterPosition(0)?.itemView?.takeIf { picks.adapter!!.itemCount == 1 } }
            .performClick()
        // kim's own model shows the move.
        kim.user("kim") { it.channel == attic.id }
    }

    @Test
    fun aChannelsDescriptionIsShownFromItsMenu() {
        connect(SUPERUSER, MumbleServer.SUPERUSER_PASSWORD)
        addChannel("Study", temporary = true, description = DESCRIPTION)
        channelMenu("Study", R.id.context_channel_view_description)
        val view = (child<CommentFragment>().dialog as AlertDialog).findViewById<WebView>(R.id.comment_view)!!
        // The description's HTML is handed to the WebView unchanged.
        assertEquals(DESCRIPTION, shadowOf(view).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun addingAChannelWithAnEmptyNameIsRefused() {
        val ivy = connect(SUPERUSER, MumbleServer.SUPERUSER_PASSWORD)
        val channels = ivy.model.value!!.channels.size
        addChannel("")
        // The server's refusal appears as a line in the app's chat.
        await("the refusal") { sessions.chat.lines.value.firstOrNull { it.text == app.getString(R.string.deny_reason_channel_name) } }
        assertEquals(channels, ivy.model.value!!.channels.size)
    }

    @Test
    fun theOverlayItemShowsTheOverlayWithOurUserAndHidesItAgain() {
        // With overlay permission granted, the menu item starts the service instead of asking for
        // permission.
        ShadowSettings.setCanDrawOverlays(true)
        connect("olga")
        val activity = list.requireActivity()
        /** Chooses the bar's overlay item and hands on the service start it asks for. */
        fun chooseOverlay(): Intent {
            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_overlay))
            // Drains the queue of started services and keeps the last one.
            val started = generateSequence { shadowOf(app).nextStartedService }.last()
            assertEquals(NomlaService::class.java.name, started.component?.className)
            assertEquals(TOGGLE_OVERLAY, started.action)
            return started
        }

        // The service is built from the very intent the menu asked for, then created and started.
        val service = Robolectric.buildService(NomlaService::class.java, chooseOverlay()).create().startCommand(0, 1).get()
        // The shadow window manager lists the views the service has added.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        fun overlayList(): ListView? = windows.views.firstNotNullOfOrNull { it.findViewById<ListView>(R.id.overlay_list) }
        await("olga in the overlay") {
            // The overlay's list adapter holds UserState items, read back here by name.
            overlayList()?.adapter?.let { users -> (0 until users.count).map { (users.getItem(it) as UserState).name } }
                ?.takeIf { "olga" in it }
        }

        // The same toggle a second time removes the overlay window.
        service.onStartCommand(chooseOverlay(), 0, 2)
        idle()
        assertEquals(null, overlayList())
    }

    companion object {
        /**
         * Must match the action that the menu item sets and the service handles.
         */
        private const val TOGGLE_OVERLAY = "koeln.becker.nomla.action.TOGGLE_OVERLAY"
        /**
         * How long each await may poll before the test fails.
         */
        private const val WAIT_MILLIS = 20_000L
        /**
         * Real time given for late talk states to arrive after a local mute.
         */
        private const val SILENCE_MILLIS = 1_000L
        /** The root channel's name on a fresh murmurd. */
        private const val ROOT_NAME = "Root"
        private const val SUPERUSER = "SuperUser"
        private const val DESCRIPTION = "<b>Quiet</b> please"
    }
}
