/*
 * Drives the chat pane of the channel screen against a live murmurd. The app connects through
 * startServerConnect and shows ChannelFragment in a plain activity. Extra NomlaSessions join as
 * other users: each one records the text messages it receives and sends its own. Each test types
 * into the pane or sends from another session, then polls the main looper until the list, a
 * dialog, an intent or the other user's inbox shows the result. @After cancels the collectors and
 * closes every session.
 */
package koeln.becker.nomla.channel

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.fragment.app.commitNow
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.io.File

import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.app.startServerConnect
import koeln.becker.nomla.awaitOnMainLooper
import koeln.becker.nomla.chat.ChatLine
import koeln.becker.nomla.chat.ImageViewerFragment
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.MumbleServer
import koeln.becker.nomla.mumble.MurmurdTest
import koeln.becker.nomla.mumble.NomlaSession
import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.session.NomlaEvent
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.session.SessionSettings
import koeln.becker.nomla.util.NomlaTrustStore

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/**
 * The chat pane of the channel screen: ChannelFragment in an activity with the app's session,
 * and other users on the same murmurd on 127.0.0.1 who write to it and read what it sends.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelChatTest : MurmurdTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the SessionManager singleton for the current application.
     */
    private val sessions get() = SessionManager.get(app)
    /**
     * Every extra session goes here so close() can shut it down after the test.
     */
    private val others = mutableListOf<Session>()
    /**
     * Runs the event collectors of the other sessions and is cancelled in close().
     */
    private val scope = MainScope()
    private lateinit var activity: AppCompatActivity
    private lateinit var screen: ChannelFragment

    @Before
    fun trustTheServer() {
        NomlaTrustStore.pinCertificate(app, MumbleServer.HOST, server.certificate)
    }

    @After
    fun close() {
        // The scope is cancelled before the sessions close, so no collector runs against a closing
        // session.
        scope.cancel()
        sessions.session.value?.close()
        others.forEach(Session::close)
        // Runs the main-looper work posted by the closes, before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Passes read and the 20 s limit to awaitOnMainLooper; read returns null while the awaited
     * state has not arrived yet.
     */
    private fun <T> await(what: String, read: () -> T?): T = awaitOnMainLooper(what, WAIT_MILLIS, read)

    /** Connects the app as [name] and shows the channel screen; returns its chat pane. */
    private fun connect(name: String): ChannelChatFragment {
        // Saves the favourite in the repository and then connects to the saved row, the same way
        // the app connects to a server the user picked.
        val saved = runBlocking { NomlaRepository.get(app).io { addServer(Server(-1, "test", MumbleServer.HOST, server.port, name, null)) } }
        startServerConnect(app, saved)
        // A connected session only counts once its model knows our own user; before that the
        // screen would have no self to show.
        await("$name connected") { sessions.connected?.takeIf { it.model.value?.self != null } }
        // The activity is built only after the connection, so ChannelFragment finds a connected
        // session when it is created.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        screen = ChannelFragment()
        activity.supportFragmentManager.commitNow { add(android.R.id.content, screen) }
        // The chat pane is a child fragment of ChannelFragment, looked up by its container id
        // until the screen has added it.
        return await("the chat") { screen.childFragmentManager.findFragmentById(R.id.chat_fragment) as ChannelChatFragment? }
    }

    /** Another user on the server, with the text messages it receives. */
    private fun other(name: String): Pair<Session, List<String>> {
        // Builds the session settings in the repository's io block, as the app does for a saved
        // server, but the row is never saved.
        val config = runBlocking {
            NomlaRepository.get(app).io {
                SessionSettings.forServer(app, Settings.getInstance(app), this, Server(-1, "test", MumbleServer.HOST, server.port, name, null))
            }
        }
        val session = NomlaSession(app, config)
        others += session
        val heard = mutableListOf<String>()
        // UNDISPATCHED starts collecting at once, before connect(), so no text message that
        // arrives early is missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Only the message bodies are kept, as the HTML that went over the wire.
            session.events.collect { if (it is NomlaEvent.TextMessage) heard += it.message.message }
        }
        session.connect()
        await("$name connected") { session.model.value?.self }
        // Also waits until the app's own model lists the user, so rows and replies that refer to
        // it can be found.
        await("$name in the app's model") { sessions.connected?.model?.value?.users?.values?.firstOrNull { it.name == name } }
        return session to heard
    }

    /**
     * Sets the text, taps send, and idles the main looper so the send and the list update run
     * before the caller checks them.
     */
    private fun ChannelChatFragment.type(text: String) {
        requireView().findViewById<EditText>(R.id.chatTextEdit).setText(text)
        requireView().findViewById<View>(R.id.chatTextSend).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun ChannelChatFragment.lines(): List<ChatLine> =
        (requireView().findViewById<RecyclerView>(R.id.chat_list).adapter as ListAdapter<*, *>).currentList.filterIsInstance<ChatLine>()

    /** The view of the first chat line that [matches], once the list shows it. */
    private fun ChannelChatFragment.line(what: String, matches: (ChatLine) -> Boolean): View = await(what) {
        val list = requireView().findViewById<RecyclerView>(R.id.chat_list)
        // Null while no line matches or while the matching line is not bound yet; await then polls
        // again.
        val position = lines().indexOfFirst(matches)
        if (position < 0) null else list.findViewHolderForAdapterPosition(position)?.itemView
    }

    private fun View.shows(text: String): Boolean =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    @Test
    fun typedMarkdownReachesTheChannelAsHtmlAnEmptyMessageNothingAndTheAnswerShowsWithItsSender() {
        // Markdown is switched on before connecting, so the typed text is converted to HTML before
        // it is sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit { putBoolean("markdownMessages", true) }
        val chat = connect("alice")
        val (bob, heard) = other("bob")

        // Only spaces: per the assertion below, nothing reaches bob.
        chat.type("   ")
        chat.type("**bold**")
        // The blank message was not sent: the bold one is the first bob reads.
        assertEquals("<p><strong>bold</strong></p>", await("the message") { heard.firstOrNull() })
        // A successful send empties the input box.
        assertEquals("", chat.requireView().findViewById<EditText>(R.id.chatTextEdit).text.toString())

        // bob writes to his own channel, which is also alice's, with HTML markup in the text.
        bob.actions.sendChannelTextMessage(bob.model.value!!.self!!.channel, "Hi <i>alice</i>", false)
        val answer = chat.line("bob's answer") { it.sender == "bob" }
        assertEquals("bob", answer.findViewById<TextView>(R.id.list_chat_item_target).text.toString())
        // The <i> tags are not shown as text; only "Hi alice" is left.
        assertEquals("Hi alice", answer.findViewById<TextView>(R.id.list_chat_item_text).text.toString())

        // Clearing empties the list and shows a notice somewhere in the activity's window.
        shadowOf(activity).clickMenuItem(R.id.menu_clear_chat)
        await("the cleared list") { chat.lines().takeIf { it.isEmpty() } }
        await("the cleared notice") { activity.window.decorView.takeIf { it.shows(app.getString(R.string.chat_cleared)) } }
    }

    @Test
    fun aUserTappedInTheListIsWrittenToAloneUntilTappedAgain() {
        val chat = connect("carol")
        val (_, daveHeard) = other("dave")
        val (_, erinHeard) = other("erin")
        // The user list is a sibling child fragment of the chat pane on the same screen.
        val list = screen.childFragmentManager.findFragmentById(R.id.list_fragment) as ChannelListFragment
        val users = list.requireView().findViewById<RecyclerView>(R.id.channelUsers)
        // A lambda, so dave's row is searched again each time in case the list has re-bound its
        // views after the tap.
        val dave = {
            await("dave's row") {
                val position = (users.adapter as ListAdapter<*, *>).currentList.indexOfFirst { it is ChannelRow.User && it.name == "dave" }
                users.findViewHolderForAdapterPosition(position)?.itemView
            }
        }

        // Tapping dave makes him the only target, and the input hint names him.
        dave().performClick()
        assertEquals(app.getString(R.string.chat_message_to, "dave"), chat.requireView().findViewById<EditText>(R.id.chatTextEdit).hint)
        chat.type("psst")
        // dave receives exactly "<p>psst</p>"; this test does not set the markdown preference.
        await("dave's message") { daveHeard.firstOrNull { it == "<p>psst</p>" } }
        // A second tap on dave goes back to writing to the channel.
        dave().performClick()
        chat.type("all")
        // erin's first message is "all", so "psst" went to dave alone.
        assertEquals("<p>all</p>", await("erin's first message") { erinHeard.firstOrNull() })
    }

    @Test
    fun aDataImageShowsInlineOpensInTheViewerIsSavedToTheGalleryAndShared() {
        // The raw bytes of PNG, to compare with what is saved and shared later.
        val png = Base64.decode(PNG, Base64.DEFAULT)
        val chat = connect("frank")
        val (gina, _) = other("gina")
        // A data: URI carries the image inside the message itself.
        gina.actions.sendChannelTextMessage(gina.model.value!!.self!!.channel, "Look <img src=\"data:image/png;base64,$PNG\"/>", false)

        val line = chat.line("gina's image") { it.sender == "gina" }
        val image = await("the inline image") { line.findViewById<ImageView>(R.id.list_chat_item_image).takeIf { it.drawable != null } }
        // The status text is hidden once the image has been decoded.
        assertEquals(View.GONE, line.findViewById<View>(R.id.list_chat_item_image_status).visibility)
        // The text before the image gets its own view.
        assertEquals("Look", line.findViewById<TextView>(R.id.list_chat_item_text_before).text.toString())
        // A web image, while loading them is off, says it could not be loaded.
        gina.actions.sendChannelTextMessage(gina.model.value!!.self!!.channel, "<img src=\"https://example.com/a.png\">", false)
        // The failure status of the line whose text holds the web address.
        val web = chat.line("the web image") { it.text.contains("example.com") }.findViewById<TextView>(R.id.list_chat_item_image_status)
        await("the failure") { web.text.takeIf { it == app.getString(R.string.chat_image_load_failed) } }

        image.performClick()
        // The viewer is a dialog fragment in the chat pane's child fragment manager.
        val viewer = await("the viewer") { chat.childFragmentManager.fragments.filterIsInstance<ImageViewerFragment>().firstOrNull() }
        // Its views live under the dialog's window, not under the activity.
        val root = viewer.requireDialog().window!!.decorView
        await("the viewed image") { root.findViewById<ImageView>(R.id.image_viewer_image).drawable }

        root.findViewById<View>(R.id.image_viewer_save).performClick()
        await("the saved notice") { root.takeIf { it.shows(app.getString(R.string.chat_image_saved)) } }
        // The notice's action views the saved image, which holds the sent bytes.
        root.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // The notice's action started a view intent through the application.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The viewed URI reads back the very bytes of the sent PNG.
        assertArrayEquals(png, app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })
        // The newest MediaStore insert is typed image/png.
        assertEquals("image/png", shadowOf(activity.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))

        // A long press on the inline image shares it.
        image.performLongClick()
        // The long press opens a popup menu, and its share item is picked through the shadow's
        // listener.
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.menu_chat_image_share))
        // The share sheet is a chooser intent, with the real share intent inside its EXTRA_INTENT.
        val share = await("the share sheet") { shadowOf(app).nextStartedActivity }.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val shared = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream reads back the original PNG bytes.
        assertArrayEquals(png, app.contentResolver.openInputStream(shared)!!.use { it.readBytes() })
    }

    @Test
    fun aPickedImageIsConfirmedAndSentAsAJpegThatShowsInlineAndAFileThatIsNoImageIsNot() {
        val chat = connect("hank")
        val (_, heard) = other("ivy")
        // Taps the image button, checks that a GET_CONTENT picker was asked for, and answers it
        // with the file's URI as if the user had picked that file.
        val pick = { file: File ->
            chat.requireView().findViewById<View>(R.id.chatImageSend).performClick()
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }

        pick(File(app.cacheDir, "picked.png").apply { writeBytes(Base64.decode(PNG, Base64.DEFAULT)) })
        // A picked image is not sent until the user confirms it.
        val confirm = await("the confirmation") { ShadowDialog.getLatestDialog() as AlertDialog? }
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The PNG goes out as a JPEG inside a data URI in an img tag.
        assertTrue(await("ivy's message") { heard.firstOrNull() }.startsWith("<img src=\"data:image/jpeg;base64,"))
        // hank's own image line, which must show the image inline too.
        val line = chat.line("the sent image") { it.sender == "hank" }
        await("the inline image") { line.findViewById<ImageView>(R.id.list_chat_item_image).drawable }

        // Robolectric's bitmaps decode anything unless told not to.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        pick(File(app.cacheDir, "picked.txt").apply { writeText("no image") })
        // Text that does not decode as an image gives a failure notice in the window.
        await("the failure") { activity.window.decorView.takeIf { it.shows(app.getString(R.string.image_decode_failed)) } }
    }

    companion object {
        /**
         * How long each await may poll before the test fails.
         */
        private const val WAIT_MILLIS = 20_000L

        /** A PNG of one pixel. */
        private const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
    }
}
