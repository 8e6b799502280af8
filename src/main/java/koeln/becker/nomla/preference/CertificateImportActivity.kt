/*
 * Picks a file with the system content picker on first creation, passes the chosen Uri to the view
 * model, then mirrors the model's state flow into the UI while the activity is started. render
 * closes any password dialog once the state leaves NeedsPassword, opens one when NeedsPassword
 * arrives and none is showing, and ends the activity on Finished. The dialog's confirm and cancel
 * actions call back into the model, whose next state drives render again.
 */
package koeln.becker.nomla.preference

import android.net.Uri
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import koeln.becker.nomla.R
import koeln.becker.nomla.ui.TextInputField
import koeln.becker.nomla.ui.textInputDialog
import koeln.becker.nomla.util.whileStarted

/**
 * Selects a certificate, asks for the decryption password and imports the certificate.
 */
class CertificateImportActivity : AppCompatActivity() {

    private val picker = registerForActivityResult(ActivityResultContracts.GetContent(), ::onFilePicked)
    private val model: CertificateImportViewModel by viewModels { viewModelFactory { initializer { CertificateImportViewModel(application) } } }
    private var passwordDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Skipped on recreation so a rotation does not open a second picker; the view model keeps
        // its state, which is rendered again.
        if (savedInstanceState == null) picker.launch("*/*") // first run -> launch picker
        whileStarted { model.state.collect(::render) }
    }

    override fun onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity; after recreation
        // passwordDialog starts null, so render shows a fresh dialog.
        passwordDialog?.dismiss()
        passwordDialog = null
        super.onDestroy()
    }

    /** Picker finished. If a file has been picked then import it, else finish. */
    private fun onFilePicked(uri: Uri?) {
        // The picker returns null when the user backs out without choosing a file.
        if (uri == null) finish()
        else model.import(uri)
    }

    internal fun render(state: CertificateImportState) {

        // A dialog that is still showing already covers this request, so no second one is stacked
        // on it.
        val requestPassword = state is CertificateImportState.NeedsPassword && passwordDialog?.isShowing != true
        if (state !is CertificateImportState.NeedsPassword) {
            passwordDialog?.dismiss()
            passwordDialog = null
        }

        when (state) {
            CertificateImportState.Finished -> finish()
            CertificateImportState.Idle,
            CertificateImportState.Working -> Unit

            is CertificateImportState.NeedsPassword -> if (requestPassword) askForPassword()
        }
    }

    /** Show alert dialog asking for the certificate password and forward input to [model]. */
    private fun askForPassword() {
        val field = TextInputField(this, getString(R.string.password), EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_PASSWORD)
        val dialog = textInputDialog(
            title = R.string.decrypt_certificate,
            field = field,
            confirmLabel = android.R.string.ok,
            onCancel = { model.cancel() },
            onConfirm = { model.tryPassword(it.toCharArray()) },
        )
        dialog.show()
        passwordDialog = dialog
    }
}
