/*
 * Builds a dialog with name, description, position and temporary fields for a channel under the
 * channel id given in its arguments. On confirm, when adding, it asks the connected session to
 * create that channel. The temporary box is set from the session's permissions once, when the
 * dialog is built. The session is looked up again on confirm, so if no session is connected by
 * then, the button only closes the dialog.
 */
package koeln.becker.nomla.channel

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import koeln.becker.nomla.R
import koeln.becker.nomla.databinding.FragmentChannelEditBinding
import koeln.becker.nomla.session.SessionManager

/** Dialog for adding a channel or editing one; only adding is sent to the server. */
class ChannelEditFragment : DialogFragment() {

    /**
     * Both values are read from the arguments on each access, so the fragment must get them
     * through newInstance, or requireArguments throws.
     */
    private val isAdding: Boolean get() = requireArguments().getBoolean(ARG_ADDING)
    private val parent: Int get() = requireArguments().getInt(ARG_CHANNEL)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = FragmentChannelEditBinding.inflate(layoutInflater)
        val name = content.channelEditName
        val description = content.channelEditDescription
        val position = content.channelEditPosition
        val temporary = content.channelEditTemporary
        val initialSession = SessionManager.get(requireContext()).connected
        val state = initialSession?.model?.value
        // Without a connected session or a model value, the temporary box keeps its layout
        // default.
        if (state != null) {
            // The general permission bits and the parent channel's bits are combined with or; a
            // channel missing from the model adds none.
            val permissions = state.permissions or (state.channel(parent)?.permissions ?: 0)
            // When only temporary channels may be created, force the box on and lock it.
            val canMakeChannel = (permissions and MAKE_CHANNEL) != 0
            val canMakeTempChannel = (permissions and MAKE_TEMP_CHANNEL) != 0
            val onlyTemporary = canMakeTempChannel && !canMakeChannel
            temporary.isChecked = onlyTemporary
            temporary.isEnabled = !onlyTemporary
        }

        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (isAdding) R.string.channel_add else R.string.channel_edit)
            .setView(content.root)
            .setPositiveButton(if (isAdding) R.string.add else R.string.save) { _, _ ->
                val session = SessionManager.get(requireContext()).connected
                // When editing, nothing is sent, and the button only closes the dialog.
                if (isAdding && session != null) {
                    session.actions.createChannel(
                        parent,
                        name.text.toString(),
                        description.text.toString(),
                        position.text.toString().toIntOrNull() ?: 0,
                        temporary.isChecked,
                    )
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val ARG_CHANNEL = "channel"
        private const val ARG_ADDING = "adding"

        fun newInstance(channelId: Int, adding: Boolean): ChannelEditFragment =
            ChannelEditFragment().apply {
                arguments = bundleOf(ARG_CHANNEL to channelId, ARG_ADDING to adding)
            }
    }
}
