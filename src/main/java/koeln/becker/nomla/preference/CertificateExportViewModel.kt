/*
 * Runs a step-by-step export of one stored certificate as a PKCS#12 file. The flow loads the list,
 * lets the user choose one certificate and a password, waits for a target document, then writes
 * the file. One StateFlow of CertificateExportStep tells the UI the current stage, and each public
 * method acts only in its matching step, so calls must go choose, choosePassword, export. From
 * choosePassword on, this class owns the password array and zeroes it on completion, cancel or
 * clearing.
 */
package koeln.becker.nomla.preference

import android.app.Application
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CancellationException
import koeln.becker.nomla.R
import koeln.becker.nomla.db.DatabaseCertificate
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.net.Pkcs12Certificates
import koeln.becker.nomla.mumble.util.NomlaLog
import koeln.becker.nomla.ui.AppMessages
import koeln.becker.nomla.util.displayName
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CertificateExportViewModel(private val app: Application, private val workDispatcher: CoroutineDispatcher) : ViewModel() {
    private companion object {
        const val TAG = "CertificateExport"
    }
    /**
     * Stays Loading until init replaces it with Choosing, which holds the certificate list.
     */
    private val mutableStep = MutableStateFlow<CertificateExportStep>(CertificateExportStep.Loading)
    val step: StateFlow<CertificateExportStep> = mutableStep.asStateFlow()

    private var certificate: DatabaseCertificate? = null

    private var password: CharArray? = null

    init {
        viewModelScope.launch {
            // repository is a getter with no backing field, so using it here before its
            // declaration is fine.
            mutableStep.value = CertificateExportStep.Choosing(repository.io { certificates })
        }
    }

    private val repository: NomlaRepository
        get() = NomlaRepository.get(app)

    fun getDocumentName(): String? =
        certificate?.name

    fun choose(index: Int) {
        val list = (mutableStep.value as? CertificateExportStep.Choosing)?.certificates ?: return
        // An out-of-range index, such as 5 on a three-item list, returns before assigning, so both
        // the step and any earlier choice stay unchanged.
        certificate = list.getOrNull(index) ?: return
        mutableStep.value = CertificateExportStep.AskingPassword
    }

    fun choosePassword(chosen: CharArray): Boolean {
        if (mutableStep.value != CertificateExportStep.AskingPassword || certificate == null) {
            // The caller hands the array over either way, so a rejected password is wiped too.
            chosen.fill('\u0000')
            return false
        }
        // Choosing again wipes the previous array before keeping the new one.
        clearPassword()
        password = chosen
        mutableStep.value = CertificateExportStep.CreatingDocument
        return true
    }

    fun export(uri: Uri?) {
        // The certificate is used only in the CreatingDocument step. A null uri, or a call in any
        // other step, ends the flow through cancel.
        val certificate = if (mutableStep.value == CertificateExportStep.CreatingDocument) certificate else null
        val password = password
        if (uri == null || certificate == null || password == null) {
            if (uri != null)
                NomlaLog.w(TAG, "No pending certificate after user picked output file")
            cancel()
            return
        }
        mutableStep.value = CertificateExportStep.Exporting
        viewModelScope.launch {
            val error = try {
                exportTo(uri, certificate, password)
            } finally {
                // Runs even if the coroutine is cancelled, so the password never outlives the
                // export.
                clearPassword()
            }
            // exportTo returns a string resource id on failure and null on success.
            mutableStep.value = error?.let { CertificateExportStep.Failed(it) } ?: CertificateExportStep.Done
        }
    }

    fun cancel() {
        clearPassword()
        mutableStep.value = CertificateExportStep.Done
    }

    private suspend fun exportTo(uri: Uri, pending: DatabaseCertificate, password: CharArray): Int? {
        val pkcs12 = try {
            // A missing data row becomes an IllegalStateException, which is reported below as a
            // load failure.
            val certificateData = checkNotNull(repository.io { getCertificateData(pending.id) })
            withContext(workDispatcher) {
                // An empty password selects the export without a password rather than one with an
                // empty password.
                if (password.isEmpty()) {
                    Pkcs12Certificates.exportWithoutPassword(certificateData)
                } else {
                    Pkcs12Certificates.exportWithPassword(certificateData, password)
                }
            }
        } catch (cancel: CancellationException) {
            // Rethrown so that cancellation stops the coroutine instead of showing a load failure.
            throw cancel
        } catch (exc: Exception) {
            NomlaLog.w(TAG, "Could not prepare certificate for export", exc)
            return R.string.certificate_load_failed
        }

        // Used only in the success message, with a fallback when the provider reports no name.
        val filename = app.contentResolver.displayName(uri) ?: "<unknown>"

        val errorId = withContext(workDispatcher) {
            try {
                (app.contentResolver.openOutputStream(uri) ?: throw FileNotFoundException(uri.toString()))
                    .buffered().use {
                        it.write(pkcs12)
                    }
                null
            } catch (exc: FileNotFoundException) {
                NomlaLog.w(TAG, "FileNotFound on output file picked by user?!", exc)
                R.string.externalStorageUnavailable
            } catch (exc: IOException) {
                NomlaLog.w(TAG, "Could not write exported certificate", exc)
                R.string.error_writing_to_storage
            }
        }
        if (errorId == null) {
            AppMessages.get(app)
                .post(app.getString(R.string.export_success, filename))
        }
        return errorId
    }

    // Overwrite the password so it does not linger in memory
    private fun clearPassword() {
        password?.fill('\u0000')
        password = null
    }

    /**
     * Wipes the password if the view model is cleared partway through the flow.
     */
    override fun onCleared() {
        clearPassword()
    }
}
