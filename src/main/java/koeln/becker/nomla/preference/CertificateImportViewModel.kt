package koeln.becker.nomla.preference

import android.app.Application
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.FileNotFoundException
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.util.UUID
import koeln.becker.nomla.R
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.net.Pkcs12Certificates
import koeln.becker.nomla.mumble.util.NomlaLog
import koeln.becker.nomla.ui.AppMessages
import koeln.becker.nomla.util.displayName
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The import of a client certificate.
 *
 * The work runs on [workDispatcher].
 */
class CertificateImportViewModel(
    private val app: Application,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.IO
) : ViewModel() {

    private companion object {
        const val TAG = "CertificateImport"
    }

    /** Held only to reopen a file once its password is known. */
    private var pkcs12: ByteArray? = null

    private val mutableState = MutableStateFlow<CertificateImportState>(CertificateImportState.Idle)
    val state = mutableState.asStateFlow()

    /**
     * Has no effect unless the import is [Idle][CertificateImportState.Idle],
     * so that choosing a second certificate cannot replace the one whose
     * password is being asked.
     */
    fun import(uri: Uri) {
        // Working also fails this check, so a second import cannot start while one is being read
        // or stored.
        if (mutableState.value != CertificateImportState.Idle) return
        launchWork { read(uri) }
    }

    /**
     * Has no effect unless a password is being asked for.
     *
     * The password is overwritten once it has been used, or right away when
     * nothing asks for it.
     */
    fun tryPassword(password: CharArray) {
        val asking = mutableState.value as? CertificateImportState.NeedsPassword
        val bytes = pkcs12
        if (asking == null || bytes == null) {
            // Zeroed even when unused, so an ignored password does not stay in memory.
            password.fill('\u0000')
            return
        }
        launchWork {
            try {
                store(asking.fileName, bytes, password)
            } finally {
                // In finally so the password is cleared even when storing throws.
                password.fill('\u0000')
            }
        }
    }

    fun cancel() {
        pkcs12 = null
        mutableState.value = CertificateImportState.Finished
    }

    /**
     * Marks the import as under way, then publishes the state that [work]
     * ends in.
     */
    private fun launchWork(work: suspend () -> CertificateImportState) {
        // Set before launching, not inside the coroutine, so an import call made right after this
        // one already finds the state busy.
        mutableState.value = CertificateImportState.Working
        viewModelScope.launch {
            mutableState.value = withContext(workDispatcher) { work() }
        }
    }

    private suspend fun read(uri: Uri): CertificateImportState {
        val bytes = readBytes(uri) ?: return CertificateImportState.Finished
        pkcs12 = bytes
        // A provider may give no display name; a random name with the .p12 extension stands in.
        val fileName = app.contentResolver.displayName(uri) ?: "${UUID.randomUUID()}.p12"
        // Tries an empty password first, so files without a password import without asking.
        return store(fileName, bytes, CharArray(0))
    }

    private fun readBytes(uri: Uri): ByteArray? = try {
        app.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: run {
            failed(
                R.string.externalStorageUnavailable,
                "The provider gave no stream for $uri"
            )
            null
        }
    } catch (e: FileNotFoundException) {
        failed(
            R.string.externalStorageUnavailable,
            "Could not open $uri", e
        )
        null
    } catch (e: SecurityException) {
        failed(R.string.externalStorageUnavailable, "No access to $uri", e)
        null
    } catch (e: IOException) {
        failed(R.string.invalid_certificate, "Could not read $uri", e)
        null
    }

    /**
     * Asks for a password only when the bytes look like a PKCS#12 file;
     * anything else is reported as not a certificate.
     */
    private suspend fun store(
        fileName: String,
        bytes: ByteArray,
        password: CharArray
    ): CertificateImportState {
        val keyStore = open(bytes, password)
            ?: return if (Pkcs12Certificates.isPkcs12(bytes)) {
                CertificateImportState.NeedsPassword(fileName)
            } else {
                failed(R.string.invalid_certificate, "Not a certificate: $fileName")
            }
        val reencoded = reencode(keyStore)
            ?: return failed(R.string.certificate_load_failed, "Could not store $fileName")

        NomlaRepository.get(app).io { addCertificate(fileName, reencoded) }
        // Dropped only after the certificate is stored; every failure path drops them through
        // failed.
        pkcs12 = null
        AppMessages.get(app).post(app.getString(R.string.certificate_import_success, fileName))
        return CertificateImportState.Finished
    }

    /**
     * Returns null when the file does not open with [password]; that is only
     * logged at debug level.
     */
    private fun open(bytes: ByteArray, password: CharArray): KeyStore? = try {
        Pkcs12Certificates.load(bytes.inputStream(), password)
    } catch (e: IOException) {
        NomlaLog.d(TAG, "The PKCS#12 file did not open", e)
        null
    } catch (e: GeneralSecurityException) {
        NomlaLog.d(TAG, "The PKCS#12 file did not open", e)
        null
    }

    /**
     * Stores the certificate again without a password.
     */
    private fun reencode(keyStore: KeyStore): ByteArray? = try {
        Pkcs12Certificates.storeWithoutPassword(keyStore)
    } catch (e: IOException) {
        NomlaLog.w(TAG, "Could not re-encode the certificate", e)
        null
    } catch (e: GeneralSecurityException) {
        NomlaLog.w(TAG, "Could not re-encode the certificate", e)
        null
    }

    /**
     * Also drops the held bytes.
     */
    private fun failed(message: Int, log: String, e: Exception? = null): CertificateImportState {
        NomlaLog.w(TAG, log, e)
        pkcs12 = null
        AppMessages.get(app).post(app.getString(message))
        return CertificateImportState.Finished
    }
}
