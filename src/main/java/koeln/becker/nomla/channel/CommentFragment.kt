/*
 * Shows HTML passed through the arguments in a web view inside an alert dialog, titled by a string
 * resource and closed by its single button.
 */
package koeln.becker.nomla.channel

import android.app.Dialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import koeln.becker.nomla.databinding.DialogCommentBinding
import koeln.becker.nomla.R

/** Shows a user's comment or a channel's description, HTML as the server sent it. */
class CommentFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = DialogCommentBinding.inflate(layoutInflater)
        // No base URL is given; a missing HTML argument loads an empty page.
        content.commentView.loadDataWithBaseURL(null, requireArguments().getString(ARG_HTML).orEmpty(), "text/html", "utf-8", null)
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(requireArguments().getInt(ARG_TITLE))
            .setView(content.root)
            .setPositiveButton(R.string.close, null)
            .create()
    }

    /**
     * Everything the dialog needs lives in the arguments, so newInstance must be used for it to
     * survive recreation.
     */
    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_HTML = "html"

        fun newInstance(@StringRes title: Int, html: String): CommentFragment =
            CommentFragment().apply { arguments = bundleOf(ARG_TITLE to title, ARG_HTML to html) }
    }
}
