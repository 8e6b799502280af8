package koeln.becker.nomla.channel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.databinding.FragmentChannelBinding
import koeln.becker.nomla.diagnostics.DebugPages
import koeln.becker.nomla.util.whileViewStarted

/**
 * The channel screen: the [ChannelListFragment] (in list_fragment) beside the chat pane
 * (chat_fragment, under the side_tabs), above the control bar. Made without arguments it shows
 * all channels of the server; see [newInstance].
 */
class ChannelFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentChannelBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ChannelControls(this, FragmentChannelBinding.bind(view))
        // A restored screen gets its list back from the fragment manager.
        if (savedInstanceState == null) {
            val pinned = arguments?.getBoolean(ARG_PINNED) ?: false
            childFragmentManager.commit { replace(R.id.list_fragment, ChannelListFragment.newInstance(pinned)) }
        }
        showChat(view, savedInstanceState)
    }

    /** The side tabs over the chat pane; they show while debug features are on. */
    private var sideTabs: DebugPages.SideTabs? = null

    /** Puts the chat in chat_fragment, then the side tabs over it with the tab selected before. */
    private fun showChat(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) childFragmentManager.commit { replace(R.id.chat_fragment, ChannelChatFragment()) }
        val settings = Settings.getInstance(requireContext())
        val tabs = DebugPages.attachSideTabs(
            FragmentChannelBinding.bind(view).sideTabs!!,
            DebugPages.PageContainer(childFragmentManager, R.id.chat_fragment),
            ::getString,
            newChat = { ChannelChatFragment() },
            selected = savedInstanceState?.getInt(KEY_SIDE_TAB) ?: DebugPages.SideTabs.CHAT,
        )
        sideTabs = tabs
        tabs.show(settings.isDebugFeaturesEnabled)
        whileViewStarted { settings.changes(Settings.DEBUG_FEATURES).collect { tabs.show(settings.isDebugFeaturesEnabled) } }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        sideTabs?.let { outState.putInt(KEY_SIDE_TAB, it.selected) }
    }

    companion object {
        private const val ARG_PINNED = "pinned"
        private const val KEY_SIDE_TAB = "sideTab"

        /** The channel screen; with [pinned] its list shows the server's pinned channels only. */
        fun newInstance(pinned: Boolean): ChannelFragment =
            ChannelFragment().apply { arguments = bundleOf(ARG_PINNED to pinned) }
    }
}
