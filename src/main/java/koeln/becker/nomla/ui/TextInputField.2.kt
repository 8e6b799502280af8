package koeln.becker.nomla.ui

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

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
