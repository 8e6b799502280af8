package koeln.becker.nomla.ui

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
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
