/*
 * Shows a one-button alert whose title and message travel in the fragment arguments set by
 * newInstance, so the dialog can be rebuilt from them when the system recreates the fragment.
 */
package koeln.becker.nomla.ui

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * A modal message with a single OK button.
 */
class MessageDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment was created without arguments, so create instances only through
        // newInstance.
        val args = requireArguments()
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(args.getCharSequence(ARG_TITLE))
            .setMessage(args.getCharSequence(ARG_MESSAGE))
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        fun newInstance(title: CharSequence?, message: CharSequence): MessageDialogFragment =
            MessageDialogFragment().apply {
                // A null title is stored as null and passed to setTitle unchanged.
                arguments = bundleOf(ARG_TITLE to title, ARG_MESSAGE to message)
            }
    }
}
