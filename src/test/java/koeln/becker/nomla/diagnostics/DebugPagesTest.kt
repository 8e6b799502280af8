/*
 * Builds a tab row above a fragment container in a bare AppCompatActivity, adds a plain chat
 * fragment, then attaches the debug side tabs and checks their labels, switching and hiding.
 * Selecting a tab changes the container's fragment only once the main looper has run. The record
 * page's exports object must be the same after switching to the live page and back. Hiding the
 * tabs sets the selection back to the chat tab and leaves a plain Fragment in the container.
 */
package koeln.becker.nomla.diagnostics

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The side tabs over a page container in an activity, as the channel screen attaches them. */
@RunWith(RobolectricTestRunner::class)
class DebugPagesTest {

    @Test
    fun theSideTabsSwitchBetweenTheChatAndThePagesAndTheExportOutlivesASwitch() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val tabs = TabLayout(activity)
        // A generated id lets the fragment manager address the container.
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(tabs)
                addView(container)
            },
        )
        val fragments = activity.supportFragmentManager
        val chat = Fragment()
        // commitNow puts the chat fragment in place before the tabs attach, so the check below
        // sees it unchanged.
        fragments.beginTransaction().add(container.id, chat).commitNow()
        // The pages take a string lookup and a fragment constructor as plain functions, so the
        // test passes the activity's getString and Fragment's constructor.
        val pages = DebugPages.attachSideTabs(tabs, DebugPages.PageContainer(fragments, container.id), activity::getString, ::Fragment)
        pages.show(true)
        assertEquals(listOf("Chat", "Live", "Record"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Showing the tabs does not replace the chat fragment that is already there.
        assertSame(chat, fragments.findFragmentById(container.id))

        fun select(tab: Int): Fragment? {
            tabs.getTabAt(tab)!!.select()
            // Idling the main looper runs any work the selection queued before the container is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            return fragments.findFragmentById(container.id)
        }
        val exports = (select(2) as DiagnosticsRecordFragment).exports
        assertTrue(select(1) is DiagnosticsLiveFragment)
        // Comparing with assertSame shows the record page kept its exports instance through the
        // round trip, not an equal copy.
        assertSame(exports, (select(2) as DiagnosticsRecordFragment).exports)

        pages.show(false)
        // Hiding may also queue work on the looper, so it is idled before the state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(tabs.isShown)
        assertEquals(DebugPages.SideTabs.CHAT, pages.selected)
        assertEquals(Fragment::class.java, fragments.findFragmentById(container.id)!!.javaClass)
    }
}
