/*
 * Builds the nickname dialog: a text field prefilled with the stored default username is checked
 * with QuickStart.isValidNickname on its trimmed text, and confirming publishes that trimmed
 * nickname as a fragment result under REQUEST_KEY, which the listener reads back through
 * nickname().
 */
package koeln.becker.nomla.app

import android.app.Dialog
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.ui.TextInputField
import koeln.becker.nomla.ui.textInputDialog

/**
 * For asking for a nickname.
 */
class QuickStartNameFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val field = TextInputField(requireContext(), hint = getString(R.string.quick_start_name_hint))

        // Never longer than QuickStart accepts.
        field.editText.filters = arrayOf(InputFilter.LengthFilter(QuickStart.MAX_NICKNAME_LENGTH))
        field.editText.setAutofillHints(View.AUTOFILL_HINT_USERNAME)
        // Prefilling only on first creation leaves text that was restored after recreation
        // untouched.
        if (savedInstanceState == null) {
            // This is the same default username that QuickStart.join stores after a valid join.
            field.editText.setText(Settings.getInstance(requireContext()).defaultUsername)
            field.editText.selectAll()
        }

        return requireActivity().textInputDialog(
            title = R.string.quick_start_name_title,
            field = field,
            confirmLabel = R.string.quick_start_go,
            imeAction = EditorInfo.IME_ACTION_GO,
            validate = { nickname ->
                if (QuickStart.isValidNickname(nickname.trim())) {
                    null
                } else {
                    getString(R.string.quick_start_name_invalid)
                }
            },
            onConfirm = { nickname ->
                setFragmentResult(REQUEST_KEY, Bundle().apply { putString(ARG_NICKNAME, nickname.trim()) })
            },
        )
    }

    companion object {
        const val TAG = "quick_start_name"

        const val REQUEST_KEY = TAG

        private const val ARG_NICKNAME = "nickname"

        /**
         * requireNotNull throws IllegalArgumentException when the bundle has no nickname, so pass
         * only bundles delivered for REQUEST_KEY.
         */
        fun nickname(result: Bundle): String = requireNotNull(result.getString(ARG_NICKNAME))
    }
}
