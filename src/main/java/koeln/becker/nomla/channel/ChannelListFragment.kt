/*
 * Shows the channel tree in a RecyclerView. onViewCreated submits the rows of
 * ChannelTreeViewModel's tree to a ListAdapter, and feeds it each talk-state map, which redraws
 * every row. Rows are channels, users and listeners; view types tell them apart and SameRow diffs
 * them. Tapping a row sets the chat target, and row buttons join a channel, open the channel menu,
 * or open a user's sheet. The channel menu reads permissions from the view model, the shout dialog
 * builds a WhisperTarget from two choices, and the overlay menu toggles the service's overlay.
 */
package koeln.becker.nomla.channel

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.core.os.bundleOf
import androidx.core.view.MenuProvider
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updatePaddingRelative
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.databinding.ChannelListenerRowBinding
import koeln.becker.nomla.databinding.ChannelRowBinding
import koeln.becker.nomla.databinding.ChannelUserRowBinding
import koeln.becker.nomla.databinding.FragmentChannelListBinding
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.SessionActions
import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.mumble.model.TalkState
import koeln.becker.nomla.mumble.model.WhisperTarget
import koeln.becker.nomla.mumble.protobuf.Mumble
import koeln.becker.nomla.service.NomlaService
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.ui.showSnackbar
import koeln.becker.nomla.util.appViewModels
import koeln.becker.nomla.util.dp
import koeln.becker.nomla.util.stateIconRes
import koeln.becker.nomla.util.talkStateDescription
import koeln.becker.nomla.util.whileViewStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Mumble permission bits that allow adding a channel, or a temporary one. */
internal const val MAKE_CHANNEL = 0x40
internal const val MAKE_TEMP_CHANNEL = 0x400

/** How far each level of the tree is indented, in dp. */
private const val INDENT_DP = 16f

/**
 * The channel list of the channel screen: the tree of [ChannelTreeViewModel] with who talks, the
 * channel menu ([R.menu.context_channel]), the [UserActionsSheet] of each user, and the overlay
 * item ([R.menu.fragment_channel_list]) in the activity's bar.
 */
class ChannelListFragment : Fragment() {

    /**
     * The factory reads ARG_PINNED through requireArguments, which throws for a fragment made
     * without newInstance.
     */
    private val viewModel by appViewModels {
        ChannelTreeViewModel(
            SessionManager.get(it),
            NomlaRepository.get(it),
            Settings.getInstance(it),
            requireArguments().getBoolean(ARG_PINNED),
        )
    }

    /** Who the chat beside the list sends to: a tapped user or channel. */
    private val chat by parentChatViewModel()

    /** The actions of the connected session, read on each use; null while not connected. */
    private val actions: SessionActions?
        get() = SessionManager.get(requireContext()).connected?.actions

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentChannelListBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = FragmentChannelListBinding.bind(view).channelUsers
        val adapter = RowAdapter()
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        requireActivity().addMenuProvider(OverlayMenu(), viewLifecycleOwner, Lifecycle.State.RESUMED)
        whileViewStarted {
            // A null tree shows an empty list.
            launch { viewModel.tree.collect { adapter.submitList(it?.rows.orEmpty()) } }
            // Talk states come apart from the tree, and the adapter does not know which rows they
            // touch, so every row is rebound with the new map.
            viewModel.talkStates.collect {
                adapter.talkStates = it
                adapter.notifyItemRangeChanged(0, adapter.itemCount)
            }
        }
    }

    /**
     * Does nothing when no session is connected or the model has no self session; otherwise it
     * moves our own session.
     */
    private fun join(channel: Int) {
        val session = SessionManager.get(requireContext()).connected ?: return
        session.model.value?.selfSession?.let { session.actions.moveUser(it, channel) }
    }

    /** Shows [R.menu.context_channel] for [row], with the items our permissions and the model allow. */
    private fun showChannelMenu(anchor: View, row: ChannelRow.Channel) = viewLifecycleOwner.lifecycleScope.launch {
        // As when adding: the server-wide permissions count in every channel.
        val permissions = viewModel.permissions(ServerState.ROOT_CHANNEL).first() or viewModel.permissions(row.id).first()
        // A null description hides the view-description item.
        val description = SessionManager.get(requireContext()).connected?.model?.value?.channel(row.id)?.description
        val popup = PopupMenu(requireContext(), anchor)
        popup.inflate(R.menu.context_channel)
        // The join item is hidden for our own channel.
        popup.menu.findItem(R.id.context_channel_join).isVisible = !row.inCurrent
        popup.menu.findItem(R.id.context_channel_add).isVisible = (permissions and (MAKE_CHANNEL or MAKE_TEMP_CHANNEL)) != 0
        // The pin item starts from the current pinned set; a tap stores the opposite of the
        // checked state the menu showed.
        popup.menu.findItem(R.id.context_channel_pin).isChecked = row.id in viewModel.pinnedChannels.value
        popup.menu.findItem(R.id.context_channel_view_description).isVisible = description != null
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.context_channel_join -> join(row.id)
                R.id.context_channel_add ->
                    ChannelEditFragment.newInstance(row.id, adding = true).show(childFragmentManager, null)
                R.id.context_channel_shout -> shout(row.id)
                R.id.context_channel_pin -> viewModel.setPinned(row.id, !item.isChecked)
                R.id.context_channel_view_description ->
                    CommentFragment.newInstance(R.string.channel_menu_view_description, description.orEmpty())
                        .show(childFragmentManager, null)
            }
            // Every item counts as handled, including ids the when does not list.
            true
        }
        popup.show()
    }

    /**
     * Shouting: whispering to everyone in [channel], and in its linked channels and subchannels
     * when picked in the dialog first.
     */
    private fun shout(channel: Int) {
        // include[0] stands for linked channels and include[1] for subchannels, in the order of
        // the dialog's items; both start unchecked.
        val include = BooleanArray(2)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.shout_configure)
            .setMultiChoiceItems(
                arrayOf(getString(R.string.shout_include_linked), getString(R.string.shout_include_subchannels)), include,
            ) { _, which, checked -> include[which] = checked }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val target = WhisperTarget {
                    // The target carries the channel id and the two choices as links and children.
                    Mumble.VoiceTarget.Target.newBuilder().setChannelId(channel).setLinks(include[0]).setChildren(include[1]).build()
                }
                // The snackbar shows only when whisperTo returns false; without a session actions
                // is null and nothing shows.
                if (actions?.whisperTo(target, true) == false) showSnackbar(R.string.shout_failed)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** [R.menu.fragment_channel_list] in the activity's bar: showing or hiding the overlay. */
    private inner class OverlayMenu : MenuProvider {
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) = menuInflater.inflate(R.menu.fragment_channel_list, menu)

        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            if (menuItem.itemId != R.id.action_overlay) return false
            NomlaService.toggleOverlay(requireContext())
            return true
        }
    }

    /**
     * Holds an untyped binding. onBindViewHolder casts it by row kind, which matches the layout
     * onCreateViewHolder chose for that view type.
     */
    private class RowHolder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root) {
        /** The layout's own start padding, which the indent adds to. */
        val start = binding.root.paddingStart
    }

    private inner class RowAdapter : ListAdapter<ChannelRow, RowHolder>(SameRow) {
        /**
         * Keyed by user session; set before the range change that redraws the rows.
         */
        var talkStates: Map<Int, TalkState> = emptyMap()

        /**
         * The view type follows the row's kind, which is also the basis of the casts in
         * onBindViewHolder.
         */
        override fun getItemViewType(position: Int): Int = when (getItem(position)) {
            is ChannelRow.Channel -> CHANNEL
            is ChannelRow.User -> USER
            is ChannelRow.Listener -> LISTENER
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val inflater = LayoutInflater.from(parent.context)
            return RowHolder(
                when (viewType) {
                    CHANNEL -> ChannelRowBinding.inflate(inflater, parent, false)
                    // The else branch stands for LISTENER.
                    USER -> ChannelUserRowBinding.inflate(inflater, parent, false)
                    else -> ChannelListenerRowBinding.inflate(inflater, parent, false)
                },
            )
        }

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val row = getItem(position)
            val depth = when (row) {
                is ChannelRow.Channel -> row.depth
                is ChannelRow.User -> row.depth
                is ChannelRow.Listener -> row.depth
            }
            // Computed from the layout's own padding, so recycled holders do not add indents up.
            // Example: depth 2 adds dp(32f) to the start.
            holder.binding.root.updatePaddingRelative(start = holder.start + resources.dp(INDENT_DP * depth).toInt())
            when (row) {
                is ChannelRow.Channel -> bindChannel(holder.binding as ChannelRowBinding, row)
                is ChannelRow.User -> bindUser(holder.binding as ChannelUserRowBinding, row)
                is ChannelRow.Listener -> (holder.binding as ChannelListenerRowBinding).listenerRowName.text = row.name
            }
        }

        private fun bindChannel(binding: ChannelRowBinding, row: ChannelRow.Channel) {
            binding.channelRowName.text = row.name
            // Our channel in bold, the channels linked with it in italics.
            val style = (if (row.inCurrent) Typeface.BOLD else 0) or (if (row.linksCurrent) Typeface.ITALIC else 0)
            binding.channelRowName.setTypeface(null, style)
            // Invisible rather than gone, so the names of rows without children keep their
            // alignment.
            binding.channelRowExpand.isInvisible = !row.hasChildren
            binding.channelRowExpand.setImageResource(
                if (row.expanded) R.drawable.ic_action_expanded else R.drawable.ic_action_collapsed,
            )
            binding.channelRowExpand.contentDescription = getString(if (row.expanded) R.string.a11y_collapse else R.string.expand)
            binding.channelRowExpand.setOnClickListener { viewModel.toggle(row) }
            // CLOSED shows the closed lock; any other lock except NONE shows the open one with the
            // restricted description.
            binding.channelRowLock.isVisible = row.lock != ChannelRow.Lock.NONE
            binding.channelRowLock.setImageResource(if (row.lock == ChannelRow.Lock.CLOSED) R.drawable.ic_lock else R.drawable.ic_lock_open)
            binding.channelRowLock.contentDescription =
                getString(if (row.lock == ChannelRow.Lock.CLOSED) R.string.a11y_channel_locked else R.string.a11y_channel_restricted)
            // The count is hidden when null.
            binding.channelRowCount.isVisible = row.userCount != null
            binding.channelRowCount.text = row.userCount?.toString()
            // Invisible, keeping its space, in our own channel.
            binding.channelRowJoin.isInvisible = row.inCurrent
            binding.channelRowJoin.setOnClickListener { join(row.id) }
            binding.channelRowMore.setOnClickListener { showChannelMenu(it, row) }
            // Tapping a channel row toggles it as the chat's target.
            binding.root.setOnClickListener { chat.toggleTarget(ChatTarget.Channel(row.id, row.name)) }
        }

        private fun bindUser(binding: ChannelUserRowBinding, row: ChannelRow.User) {
            binding.userRowName.text = row.name
            binding.userRowName.setTypeface(null, if (row.isSelf) Typeface.BOLD else Typeface.NORMAL)
            // A user with no entry in the map gets a null talk state.
            val talkState = talkStates[row.session]
            binding.userRowTalkHighlight.setImageResource(stateIconRes(row.status, talkState))
            binding.userRowTalkHighlight.contentDescription = talkStateDescription(requireContext(), row.status, talkState)
            binding.userRowVolume.isVisible = row.localVolumePercent != null
            binding.userRowVolume.text = row.localVolumePercent?.let { getString(R.string.local_volume_percent, it) }
            // The sheet gets only the session id.
            binding.userRowMore.setOnClickListener {
                UserActionsSheet.newInstance(row.session).show(childFragmentManager, null)
            }
            binding.root.setOnClickListener { chat.toggleTarget(ChatTarget.User(row.session, row.name)) }
        }
    }

    /** Rows are the same row when they show the same channel, user or listener. */
    private object SameRow : DiffUtil.ItemCallback<ChannelRow>() {
        /**
         * Channels match by id and users by session. Listeners match by session and channel, since
         * one user can listen in more than one channel.
         */
        override fun areItemsTheSame(oldItem: ChannelRow, newItem: ChannelRow): Boolean = when (oldItem) {
            is ChannelRow.Channel -> newItem is ChannelRow.Channel && newItem.id == oldItem.id
            is ChannelRow.User -> newItem is ChannelRow.User && newItem.session == oldItem.session
            is ChannelRow.Listener ->
                newItem is ChannelRow.Listener && newItem.session == oldItem.session && newItem.channel == oldItem.channel
        }

        /**
         * Compares the rows with equals, so any change of a shown field rebinds the row.
         */
        override fun areContentsTheSame(oldItem: ChannelRow, newItem: ChannelRow): Boolean = oldItem == newItem
    }

    companion object {
        private const val ARG_PINNED = "pinned"
        /**
         * The view type values of the three row kinds.
         */
        private const val CHANNEL = 0
        private const val USER = 1
        private const val LISTENER = 2

        /** The list of the server's channels, or with [pinned] of its pinned channels only. */
        fun newInstance(pinned: Boolean): ChannelListFragment =
            ChannelListFragment().apply { arguments = bundleOf(ARG_PINNED to pinned) }
    }
}
