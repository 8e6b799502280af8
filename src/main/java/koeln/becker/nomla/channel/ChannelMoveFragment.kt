/*
 * Builds a dialog that lists the root channel and every channel below it, depth first, read once
 * from the connected session's model when the dialog is created. A search field filters that fixed
 * list by name after each edit, and the adapter redraws everything whenever its shown list is
 * replaced. Tapping a row asks the connection to move the user whose session is in the arguments
 * to that channel, then closes the dialog. With no connection, no model or no root channel, the
 * list is empty.
 */
package koeln.becker.nomla.channel

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import koeln.becker.nomla.R
import koeln.becker.nomla.databinding.ChannelMoveRowBinding
import koeln.becker.nomla.databinding.DialogChannelMoveBinding
import koeln.becker.nomla.mumble.model.ChannelState
import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.session.SessionManager

/**
 * Moves a user to a channel picked from the server's channels, which a search narrows by name.
 * The channels are those of the model when the dialog opens.
 */
class ChannelMoveFragment : DialogFragment() {

    /**
     * Read from the arguments on each use, so it survives recreation; a bundle without the key
     * would give 0.
     */
    private val session: Int get() = requireArguments().getInt(ARG_SESSION)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = DialogChannelMoveBinding.inflate(layoutInflater)
        val model = SessionManager.get(requireContext()).connected?.model?.value
        // Root first, then its subtree in the order subchannels returns; e.g. root 0 with children
        // 1 (which holds 3) and 2 gives 0, 1, 3, 2.
        val channels = model?.channel(ServerState.ROOT_CHANNEL)?.let { listOf(it) + model.below(it.id) }.orEmpty()
        val adapter = ChannelAdapter()
        adapter.shown = channels
        content.channelMoveList.layoutManager = LinearLayoutManager(requireContext())
        content.channelMoveList.adapter = adapter
        // Each edit filters the full list again, so deleting characters widens the result; a blank
        // query trims to empty and matches every channel.
        content.channelMoveSearch.doAfterTextChanged { text ->
            adapter.shown = channels.filter { it.name.contains(text.toString().trim(), ignoreCase = true) }
        }
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.user_menu_move)
            .setView(content.root)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    /** The channels below [channel], depth first in display order. */
    private fun ServerState.below(channel: Int): List<ChannelState> =
        subchannels(channel).flatMap { listOf(it) + below(it.id) }

    private class ChannelHolder(val binding: ChannelMoveRowBinding) : RecyclerView.ViewHolder(binding.root)

    private inner class ChannelAdapter : RecyclerView.Adapter<ChannelHolder>() {
        var shown: List<ChannelState> = emptyList()
            set(value) {
                field = value
                // The whole list is swapped at once, so a full refresh is the simplest correct
                // notification.
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int = shown.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelHolder =
            ChannelHolder(ChannelMoveRowBinding.inflate(layoutInflater, parent, false))

        override fun onBindViewHolder(holder: ChannelHolder, position: Int) {
            val channel = shown[position]
            holder.binding.root.text = channel.name
            // The connection is looked up again at click time; if it has gone, no move is sent but
            // the dialog still closes.
            holder.binding.root.setOnClickListener {
                SessionManager.get(requireContext()).connected?.actions?.moveUser(session, channel.id)
                dismiss()
            }
        }
    }

    companion object {
        private const val ARG_SESSION = "session"

        /** Moves the user with this [session]. */
        fun newInstance(session: Int): ChannelMoveFragment =
            ChannelMoveFragment().apply { arguments = bundleOf(ARG_SESSION to session) }
    }
}
