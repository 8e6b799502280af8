/*
 * Lets the user choose a key by pressing it while the dialog is open, and stores its key code
 * under the preference's key. The dialog finds its KeySelectDialogPreference through the parent
 * preference fragment and the key argument, loads the stored code and shows the name of each key
 * pressed. The positive button only flags the choice, and the write happens in onDismiss. The
 * neutral button writes KEYCODE_UNKNOWN at once.
 */
package koeln.becker.nomla.preference

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.edit
import androidx.preference.PreferenceFragmentCompat
import koeln.becker.nomla.R
import koeln.becker.nomla.databinding.DialogKeyselectPreferenceBinding

class KeySelectPreferenceDialogFragment : AppCompatDialogFragment() {

    private var binding: DialogKeyselectPreferenceBinding? = null
    /**
     * KEYCODE_UNKNOWN means no key is assigned, and showKey shows the placeholder text for it.
     */
    private var keyCode: Int = KeyEvent.KEYCODE_UNKNOWN
    /**
     * Only the positive button sets this, so cancelling, pressing back or tapping outside
     * dismisses the dialog without saving.
     */
    private var positiveClicked: Boolean = false

    companion object {
        const val ARG_KEY = "key"
    }

    private fun getPreference(): KeySelectDialogPreference =
        requireNotNull(
            (requireParentFragment() as PreferenceFragmentCompat)
                .findPreference<KeySelectDialogPreference>(requireArguments().getString(ARG_KEY) ?: ""),
        )

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val preference = getPreference()
        val view = layoutInflater.inflate(preference.dialogLayoutResource, null)
        binding = DialogKeyselectPreferenceBinding.bind(view)

        // The view must be focusable and focused, or key presses never reach this listener.
        view.setOnKeyListener { _, keyCode, event -> onKey(keyCode, event) }
        view.isFocusableInTouchMode = true
        view.requestFocus()

        keyCode = requireNotNull(preference.sharedPreferences).getInt(preference.key, KeyEvent.KEYCODE_UNKNOWN)
        showKey()

        return AlertDialog.Builder(requireContext())
            .setTitle(preference.dialogTitle)
            .setIcon(preference.dialogIcon)
            .setView(view)
            .setPositiveButton(preference.positiveButtonText) { _, _ ->
                positiveClicked = true
            }
            .setNegativeButton(preference.negativeButtonText, null)
            .setNeutralButton(R.string.reset_key) { _, _ ->
                keyCode = KeyEvent.KEYCODE_UNKNOWN
                persist(keyCode)
            }
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if(positiveClicked) {
            persist(keyCode)
        }
    }

    private fun persist(value: Int) {
        val preference = getPreference()
        // If the change listener returns false, the value is dropped without writing.
        if(preference.callChangeListener(value)) {
            requireNotNull(preference.sharedPreferences).edit {
                putInt(preference.key, value)
            }
        }
    }

    private fun onKey(keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down counts, so each press is handled once and not again on release.
        if(event.action != KeyEvent.ACTION_DOWN) {
            return false
        }

        // Back closes the dialog without setting positiveClicked, so it cannot be picked as the
        // key.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss()
        } else {
            this.keyCode = keyCode
            showKey()
        }

        return true
    }

    private fun showKey() {
        val view = binding?.keySelectValueView ?: return

        if(keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            view.setText(R.string.no_ptt_key)
        } else {
            val keyName = KeyEvent.keyCodeToString(keyCode)
            // For example, KEYCODE_VOLUME_UP is shown as VOLUME_UP.
            view.text = keyName.removePrefix("KEYCODE_")
        }
    }
}
