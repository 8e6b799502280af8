/*
 * Runs the export of a certificate as a series of dialogs that follow the view model's step flow.
 * onCreate collects model.step, and render swaps in the dialog for each step: a picker whose item
 * index goes to model.choose, a password dialog checked with ExportPasswordPolicy, and a failure
 * message. When the step is Done, the activity finishes. Once a password is accepted, this
 * activity launches the system create-document picker and hands the resulting uri to model.export.
 * Both dialog fields are dismissed before each new step and in onDestroy.
 */
package koeln.becker.nomla.preference

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import koeln.becker.nomla.R
import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.databinding.DialogExportPasswordBinding
import koeln.becker.nomla.util.whileStarted

/**
 * Hosts the export of an issued certificate.
 *
 * The file picker sits at *this* level rather than inside the ViewModel.
 */
class CertificateExportActivity: AppCompatActivity(), DialogInterface.OnClickListener
{
	// The factory builds the view model from the application and the container's work dispatcher,
	// and viewModels keeps one instance across configuration changes.
	private val model: CertificateExportViewModel by viewModels {
		viewModelFactory {
			initializer {
				CertificateExportViewModel(
					app = application,
					workDispatcher = AppContainer.of(application).parts.workDispatcher,
				)
			}
		}
	}

	/** Lets the user choose where the .pfx goes. */
	private val documentCreator =
		registerForActivityResult(
			ActivityResultContracts.CreateDocument("application/x-pkcs12")
		) { uri: Uri? -> model.export(uri) }

	/** The dialog currently showing for [shownStep], if any. */
	private var stepDialog: AlertDialog? = null

	/** The warning before an unprotected export, kept apart from [stepDialog]. */
	private var warningDialog: AlertDialog? = null

	// Holds the last step that was rendered, so render can skip a repeated emission instead of
	// rebuilding the dialogs.
	private var shownStep: CertificateExportStep? = null

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		enableEdgeToEdge()
		whileStarted {
			model.step.collect { render(it) }
		}
	}

	override fun onDestroy()
	{
		dismissDialogs()
		super.onDestroy()
	}

	// The which value is the index of the tapped item, and it matches the order of
	// step.certificates because the names are mapped in list order.
	override fun onClick(dialog: DialogInterface, which: Int)
	{
		// This is the certificate picker; see render().
		model.choose(which)
	}

	private fun render(step: CertificateExportStep)
	{
		// Choosing and Failed are plain classes, so only the same instance is skipped. The data
		// objects are always equal to themselves, so a re-emitted AskingPassword keeps the open
		// dialog and any text already typed.
		if (step == shownStep)
			return

		// Dismissing first means that steps without a dialog, such as Exporting, leave nothing on
		// screen.
		dismissDialogs()
		shownStep = step

		stepDialog = when (step)
		{
			is CertificateExportStep.Choosing ->
			{
				MaterialAlertDialogBuilder(this)
					.setTitle(R.string.pref_export_certificate_title)
					.setItems(step.certificates.map { it.name }.toTypedArray(), this)
					.setOnCancelListener { model.cancel() }
					.show()
			}

			CertificateExportStep.AskingPassword -> askForPassword()

			is CertificateExportStep.Failed ->
			{
				MaterialAlertDialogBuilder(this)
					.setMessage(step.message)
					.setPositiveButton(android.R.string.ok) { _, _ -> model.cancel() }
					.setOnCancelListener { model.cancel() }
					.show()
			}

			CertificateExportStep.Done ->
			{
				finish()
				null
			}

			CertificateExportStep.Loading,
			CertificateExportStep.CreatingDocument,
			CertificateExportStep.Exporting -> null
		}
	}

	private fun dismissDialogs()
	{
		warningDialog?.dismiss()
		warningDialog = null
		stepDialog?.dismiss()
		stepDialog = null
	}

	private fun askForPassword(): AlertDialog
	{
		val binding = DialogExportPasswordBinding.inflate(layoutInflater)
		val password = binding.exportPassword
		val confirm = binding.exportPasswordConfirm

		// The positive listener is null here and set after show(), because getButton returns the
		// button only once the dialog is shown.
		val dialog = MaterialAlertDialogBuilder(this)
			.setTitle(R.string.export_password_title)
			.setMessage(R.string.export_password_message)
			.setView(binding.root)
			.setOnCancelListener { model.cancel() }
			.setNegativeButton(android.R.string.cancel) { _, _ -> model.cancel() }
			.setPositiveButton(android.R.string.ok, null)
			.show()

		// The positive button is overridden so that a mismatch keeps the dialog open,
		// and so that an empty password can be questioned before leaving it. The
		// comparison lives in ExportPasswordPolicy.decide.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
			val chosen = password.text.toString()
			when (ExportPasswordPolicy.decide(chosen, confirm.text))
			{
				ExportPasswordDecision.MISMATCH -> confirm.error = getString(R.string.export_password_mismatch)
				ExportPasswordDecision.CONFIRM_UNPROTECTED -> confirmUnprotected()
				ExportPasswordDecision.EXPORT -> createDocument(chosen.toCharArray())
			}
		}

		return dialog
	}

	private fun confirmUnprotected()
	{
		// Cancel has no listener, so it only closes the warning and leaves the password dialog
		// open for another try. Confirming exports with an empty CharArray.
		warningDialog = MaterialAlertDialogBuilder(this)
			.setTitle(R.string.export_unprotected_title)
			.setMessage(R.string.export_unprotected_message)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(R.string.export_unprotected_confirm) { _, _ ->
				createDocument(CharArray(0))
			}
			.show()
	}

	private fun createDocument(password: CharArray)
	{
		// Nothing is launched when the document name is null or when choosePassword returns false.
		// Otherwise the name becomes the picker's suggested title, and the chosen uri reaches
		// model.export.
		model.getDocumentName()?.let {
			if (model.choosePassword(password))
				documentCreator.launch(it)
		}
	}
}
