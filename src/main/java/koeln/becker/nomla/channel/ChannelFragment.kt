package koeln.becker.nomla.channel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import koeln.becker.nomla.R
import koeln.becker.nomla.databinding.FragmentChannelBinding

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
    }

    companion object {
        private const val ARG_PINNED = "pinned"

        /** The channel screen; with [pinned] its list shows the server's pinned channels only. */
        fun newInstance(pinned: Boolean): ChannelFragment =
            ChannelFragment().apply { arguments = bundleOf(ARG_PINNED to pinned) }
    }
}
