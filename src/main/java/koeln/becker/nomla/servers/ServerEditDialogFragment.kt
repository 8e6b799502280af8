package koeln.becker.nomla.servers

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.databinding.DialogServerEditBinding
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.model.Server

/** The port of a Mumble server unless it says otherwise. */
private const val DEFAULT_PORT = 64738
private const val MAX_PORT = 65_535

/**
 * Adds a favourite server, or edits one: the address is required and the port must be one. A
 * server that is not stored (a negative id) is added. Saving tells the listeners of [REQUEST_KEY].
 */
class ServerEditDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val server = requireArguments().getBundle(ARG_SERVER)?.toServer()
        val binding = DialogServerEditBinding.inflate(layoutInflater)
        // Filled on first creation only; after recreation the fields keep the user's text.
        if (savedInstanceState == null) {
            binding.serverEditName.setText(server?.name)
            binding.serverEditHost.setText(server?.host)
            binding.serverEditPort.setText((server?.port ?: DEFAULT_PORT).toString())
            binding.serverEditUsername.setText(server?.username ?: Settings.getInstance(requireContext()).defaultUsername)
            binding.serverEditPassword.setText(server?.password)
        }
        val id = server?.id ?: -1
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (id < 0) R.string.server_add else R.string.edit_server)
            .setView(binding.root)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Installed once shown, so an invalid entry keeps the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (save(binding, id)) dialog.dismiss()
            }
        }
        return dialog
    }

    /** Stores the entered server; false, with the errors shown, when the address or port is wrong. */
    private fun save(binding: DialogServerEditBinding, id: Long): Boolean {
        val host = binding.serverEditHost.text.toString().trim()
        val port = binding.serverEditPort.text.toString().toIntOrNull()?.takeIf { it in 1..MAX_PORT }
        binding.serverEditHostLayout.error = if (host.isEmpty()) getString(R.string.invalid_host) else null
        binding.serverEditPortLayout.error = if (port == null) getString(R.string.invalid_port_range) else null
        if (host.isEmpty() || port == null) return false

        val server = Server(
            id,
            binding.serverEditName.text.toString().trim(),
            host,
            port,
            binding.serverEditUsername.text.toString().trim(),
            binding.serverEditPassword.text.toString().ifEmpty { null },
        )
        // The repository runs its blocks in order, so a listener's reload reads the stored server.
        NomlaRepository.get(requireContext()).launchIo { if (id < 0) addServer(server) else updateServer(server) }
        setFragmentResult(REQUEST_KEY, Bundle.EMPTY)
        return true
    }

    companion object {
        const val TAG = "server_edit"
        const val REQUEST_KEY = TAG
        private const val ARG_SERVER = "server"

        /** Edits [server], or adds a new one when it is null. */
        fun newInstance(server: Server?) = ServerEditDialogFragment().apply {
            arguments = bundleOf(ARG_SERVER to server?.toBundle())
        }
    }
}
