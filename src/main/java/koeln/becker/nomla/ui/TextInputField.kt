package koeln.becker.nomla.ui

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import koeln.becker.nomla.databinding.DialogTextInputBinding

/** Utility class for a text input field */
class TextInputField(context: Context, hint: CharSequence, inputType: Int = InputType.TYPE_CLASS_TEXT) {
	/**
	 * Inflated without a parent; the caller places [view] into a dialog or layout.
	 */
	private val binding = DialogTextInputBinding.inflate(LayoutInflater.from(context))

	init {
		binding.textInputLayout.hint = hint
		// Defaults to plain text; pass other InputType flags, such as password variants, to change
		// the keyboard and masking.
		binding.textInput.inputType = inputType

		// Clear error on change
		binding.textInput.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
			// Any edit removes the error, so a validation error stays only until the user types
			// again.
			override fun afterTextChanged(s: Editable?) {
				// Clear error, if any, when text changes
				error = null
			}
		})
	}

	/** Widget */
	val view: View get() = binding.root
	/** Text input */
	val editText get() = binding.textInput
	/** Currently set text */
	val text get() = binding.textInput.text.toString()
	/** Input field error */
	var error
		get() = binding.textInputLayout.error
		set(newError) {
			// Setting null hides the error message.
			binding.textInputLayout.error = newError
		}
}

/** Shows a [field]-based dialog with a positive and a cancel button. */
fun Context.textInputDialog(
    @StringRes title: Int,
    field: TextInputField,
    @StringRes confirmLabel: Int,
    imeAction: Int? = null,
    validate: (String) -> CharSequence? = { null },
    onCancel: (() -> Unit)? = null,
    onConfirm: (String) -> Unit,
): AlertDialog {
    // The positive button gets no listener here; the show listener installs the real one, so
    // invalid input keeps the dialog open.
    val builder = MaterialAlertDialogBuilder(this)
        .setTitle(title)
        .setView(field.view)
        .setPositiveButton(confirmLabel, null)
        .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel?.invoke() }
    // Back press or an outside tap also reports onCancel; the negative button reports it through
    // its own listener.
    if (onCancel != null) builder.setOnCancelListener { onCancel() }
    val dialog = builder.create()

    if (imeAction != null) {
        field.editText.imeOptions = imeAction
        // Returning true only for imeAction consumes that key; other actions keep their default
        // handling.
        field.editText.setOnEditorActionListener { _, actionId, _ ->
            (imeAction != null && actionId == imeAction).also {
                if (it) dialog.confirm(validate, field, onConfirm)
            }
        }
    }
    // Validate and confirm without closing when the input is invalid.
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            dialog.confirm(validate, field, onConfirm)
        }
    }
    return dialog
}

/** Validates the [field] of this [dialog] and invokes [onConfirm] when it is valid. */
private fun AlertDialog.confirm(
    validate: (String) -> CharSequence?,
    field: TextInputField,
    onConfirm: (String) -> Unit,
) {
    // A null result means valid; the error is always written back, so an earlier message is
    // cleared.
    val error = validate(field.text)
    field.error = error
    if (error == null) {
        onConfirm(field.text)
        dismiss()
    }
}
