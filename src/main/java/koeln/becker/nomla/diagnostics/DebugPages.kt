package koeln.becker.nomla.diagnostics

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit

import com.google.android.material.tabs.TabLayout

import koeln.becker.nomla.R

/**
 * Builds the diagnostics pages and the side tabs that switch between the chat
 * and them.
 */
object DebugPages {

    /** The diagnostics pages, in tab order after the chat. */
    enum class Page(@StringRes val title: Int) {
        LIVE(R.string.debug_tab_live),
        RECORD(R.string.debug_tab_record),
    }

    fun newPage(page: Page): Fragment = when (page) {
        Page.LIVE -> DiagnosticsLiveFragment()
        Page.RECORD -> DiagnosticsRecordFragment()
    }

    /**
     * Adds a chat tab and one tab per [Page] to [tabs], selects [selected] and
     * from then on shows the selected tab's page in [container].
     */
    fun attachSideTabs(
        tabs: TabLayout,
        container: PageContainer,
        title: (Int) -> String,
        newChat: () -> Fragment,
        selected: Int = SideTabs.CHAT,
    ): SideTabs = SideTabs(tabs, container, newChat).also { it.fill(title, selected) }

    /** The fragment manager and fragment container the tabs show their page in. */
    class PageContainer(val fragments: FragmentManager, @IdRes val id: Int)

    /**
     * The chat and the diagnostics pages as tabs; selecting a tab replaces the
     * container's fragment with a new one for that tab.
     */
    class SideTabs internal constructor(
        private val tabs: TabLayout,
        private val container: PageContainer,
        private val newChat: () -> Fragment,
    ) {
        /** The tab showing now. */
        var selected = SideTabs.CHAT
            private set

        /** Shows the tabs only in debug; hiding them goes back to the chat. */
        fun show(debug: Boolean) {
            tabs.isVisible = debug
            // Selecting the chat tab fires the listener, which puts the chat back in the
            // container.
            if (!debug && selected != SideTabs.CHAT) tabs.getTabAt(SideTabs.CHAT)?.select()
        }

        /**
         * initial is clamped to 0..Page count, so with two pages 5 becomes 2 and -1 becomes the
         * chat.
         */
        internal fun fill(title: (Int) -> String, initial: Int) {
            // Added unselected, so no tab is selected until the explicit select below.
            tabs.addTab(tabs.newTab().setText(title(R.string.chat)), false)
            DebugPages.Page.entries.forEach { page ->
                tabs.addTab(tabs.newTab().setText(title(page.title)), false)
            }
            // Selecting before the listener is added moves the selection alone,
            // without replacing the page.
            selected = initial.coerceIn(SideTabs.CHAT, DebugPages.Page.entries.size)
            tabs.getTabAt(selected)?.select()
            tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    selected = tab.position
                    // Each selection commits a new fragment; returning to a tab never reuses an
                    // earlier instance.
                    container.fragments.commit { replace(container.id, newSelectedPage()) }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                // Reselecting the shown tab leaves the page as it is.
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        }

        /**
         * Tab 0 is the chat and tab n shows Page.entries[n - 1], the order fill adds them in.
         */
        fun newSelectedPage(): Fragment =
            if (selected == SideTabs.CHAT) newChat() else DebugPages.newPage(DebugPages.Page.entries[selected - 1])

        companion object {
            const val CHAT = 0
        }
    }

    /** The view shown when there is no page. */
    fun emptyState(context: Context): View = TextView(context).apply {
        setText(R.string.debug_empty)
        gravity = Gravity.CENTER
        setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyLarge)
        // 16 dp in pixels for this display, e.g. 32 px at density 2.
        val pad = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, FULL_SCREEN_EMPTY_PADDING_DP, resources.displayMetrics,
        ).toInt()
        setPadding(pad, pad, pad, pad)
    }

    private const val FULL_SCREEN_EMPTY_PADDING_DP = 16f
}
