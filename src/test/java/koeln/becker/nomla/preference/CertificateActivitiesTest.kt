/*
 * Drives the certificate import, select, export and trust-clearing activities under Robolectric,
 * answering their file pickers with files in the app's cache directory and their dialogs by
 * setting text and clicking buttons. Each test builds an activity with setup(), feeds a file Uri
 * back through its pending activity result with pick, waits for each newly shown AlertDialog with
 * dialog, and polls until the activity finishes. Outcomes are read from the repository's stored
 * certificates, the Settings default certificate, the trust store's size and the first message
 * AppMessages emits. Once before any test, the class registers Pkcs12Certificates.PROVIDER with
 * java.security.
 */
package koeln.becker.nomla.preference

import koeln.becker.nomla.awaitOnMainLooper
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.Security

import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.net.NomlaCertificateGenerator
import koeln.becker.nomla.mumble.net.Pkcs12Certificates
import koeln.becker.nomla.ui.AppMessages
import koeln.becker.nomla.util.NomlaTrustStore

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The certificate activities the authentication screen starts, with their dialogs and the file pickers answered. */
@RunWith(RobolectricTestRunner::class)
class CertificateActivitiesTest {
    /**
     * The Robolectric application, used as the Context for the repository, files, strings,
     * settings and trust store.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls NomlaRepository.get(app) again instead of holding one instance
     * on the test.
     */
    private val repository get() = NomlaRepository.get(app)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Hands WAIT_MILLIS (15 000 ms) to awaitOnMainLooper as the limit; read returns null for "not
     * yet", and its first non-null value is the result.
     */
    private fun <T> await(what: String, read: () -> T?): T = awaitOnMainLooper(what, WAIT_MILLIS, read)

    /** The showing dialog, once it is another than [before]. */
    private fun dialog(before: Dialog? = null): AlertDialog =
        await("a dialog") { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it !== before && it.isShowing } }

    /** Answers the file picker [activity] started with [uri]. */
    private fun pick(activity: Activity, uri: Uri) {
        // Reading nextStartedActivityForResult takes the picker off Robolectric's queue, so each
        // pick answers exactly one started picker.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Returns RESULT_OK with the Uri as the result's data, the way a document picker hands
        // back the chosen file.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * The test files live in the app's cache directory and reach the activities as file: Uris.
     */
    private fun file(name: String) = File(app.cacheDir, name)

    /**
     * Generates a new certificate bundle on every call; another test opens it with an empty
     * password, so it carries none.
     */
    private fun certificate(): ByteArray = ByteArrayOutputStream().also { NomlaCertificateGenerator.generateCertificate(it) }.toByteArray()

    /**
     * Waits up to WAIT_MILLIS for the first message AppMessages emits; if none comes, withTimeout
     * throws and fails the test.
     */
    private fun message() = runBlocking { withTimeout(WAIT_MILLIS) { AppMessages.get(app).messages.first() } }

    @Test
    fun aProtectedFileAsksForItsPasswordRefusesAWrongOneAndOnceStoredCanBeTheDefault() {
        // The upload is protected with PASSWORD, so the import has to ask for it.
        val upload = file("mine.p12").apply { writeBytes(Pkcs12Certificates.exportWithPassword(certificate(), PASSWORD.toCharArray())) }
        val import = Robolectric.buildActivity(CertificateImportActivity::class.java).setup().get()
        pick(import, Uri.fromFile(upload))

        // The first dialog the import shows is the password prompt.
        val asked = dialog()
        asked.findViewById<EditText>(R.id.text_input)!!.setText("wrong")
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A refused password brings up another dialog; passing asked makes dialog wait for a new
        // one instead of returning the old one.
        val again = dialog(asked)
        // Nothing may be stored after the wrong password.
        assertEquals(emptyList<Any>(), runBlocking { repository.io { certificates } })

        again.findViewById<EditText>(R.id.text_input)!!.setText(PASSWORD)
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The end of the import shows only as the activity finishing, so the test polls for it.
        await("the import to finish") { import.isFinishing.takeIf { it } }
        // single() also checks that exactly one certificate was stored.
        val stored = runBlocking { repository.io { certificates } }.single()
        assertEquals(app.getString(R.string.certificate_import_success, stored.name), message())
        // Stored without a password.
        assertNotNull(Pkcs12Certificates.load(runBlocking { repository.io { getCertificateData(stored.id) } }!!.inputStream(), CharArray(0)))

        // The select activity opens a list dialog of choices as it is set up.
        val select = Robolectric.buildActivity(CertificateSelectActivity::class.java).setup().get()
        // Two rows: the stored certificate sits at position 1, after one other entry.
        val list = dialog().listView
        assertEquals(2, list.count)
        // performItemClick needs a row view, which getView builds for position 1.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        // Picking the row makes that certificate the default and finishes the activity.
        assertEquals(stored.id, Settings.getInstance(app).certificateId)
        assertTrue(select.isFinishing)
    }

    @Test
    fun aFileThatIsNoCertificateIsReportedAndNothingStored() {
        val upload = file("notes.txt").apply { writeText("not a certificate") }
        val import = Robolectric.buildActivity(CertificateImportActivity::class.java).setup().get()
        pick(import, Uri.fromFile(upload))
        await("the import to finish") { import.isFinishing.takeIf { it } }
        assertEquals(app.getString(R.string.invalid_certificate), message())
        assertEquals(emptyList<Any>(), runBlocking { repository.io { certificates } })
    }

    @Test
    fun theExportRefusesDifferingPasswordsAndWritesAPfxThatOpensWithTheChosenOne() {
        // Stores one unprotected certificate directly through the repository, so the export's list
        // holds one entry, at position 0.
        runBlocking { repository.io { addCertificate("mine.p12", certificate()) } }
        val export = Robolectric.buildActivity(CertificateExportActivity::class.java).setup().get()
        val choosing = dialog()
        // Choosing the certificate opens the password dialog.
        choosing.listView.performItemClick(choosing.listView.adapter.getView(0, null, choosing.listView), 0, 0)

        val asking = dialog(choosing)
        // The dialog has a password field and a confirmation field, both required to be present.
        val password = asking.findViewById<EditText>(R.id.export_password)!!
        val confirm = asking.findViewById<EditText>(R.id.export_password_confirm)!!
        password.setText(PASSWORD)
        // A typo in the confirmation.
        confirm.setText("secrte")
        asking.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The mismatch is shown as an error on the confirmation field, and no save picker is
        // started.
        assertEquals(app.getString(R.string.export_password_mismatch), confirm.error)
        assertNull(shadowOf(export).nextStartedActivityForResult)

        confirm.setText(PASSWORD)
        asking.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val pfx = file("mine.pfx")
        // The save picker is answered with a cache file for the export to write.
        pick(export, Uri.fromFile(pfx))
        await("the export to finish") { export.isFinishing.takeIf { it } }
        // Opening the file with PASSWORD proves it is protected with the chosen password; one
        // entry means the one certificate.
        val written = Pkcs12Certificates.load(pfx.inputStream(), PASSWORD.toCharArray())
        assertEquals(1, written.size())
    }

    @Test
    fun clearingTheTrustedCertificatesEmptiesTheTrustStore() {
        // The generated bundle opens with an empty password; its first alias holds the certificate
        // to pin.
        val plain = Pkcs12Certificates.load(certificate().inputStream(), CharArray(0))
        val pinned = plain.getCertificate(plain.aliases().nextElement()) as java.security.cert.X509Certificate
        NomlaTrustStore.pinCertificate(app, "127.0.0.1", pinned)
        assertEquals(1, NomlaTrustStore.getTrustStore(app).size())

        // The clear activity does its work and finishes within setup(), so nothing needs awaiting.
        val clear = Robolectric.buildActivity(ServerCertificateClearActivity::class.java).setup().get()
        assertTrue(clear.isFinishing)
        assertEquals(0, NomlaTrustStore.getTrustStore(app).size())
        assertEquals(app.getString(R.string.trust_cleared), message())
    }

    companion object {
        /**
         * One limit for every wait in this class: dialogs, finishing activities and messages.
         */
        private const val WAIT_MILLIS = 15_000L
        private const val PASSWORD = "secret"

        @BeforeClass
        @JvmStatic
        fun provider() {
            // The device's BKS key store, in which NomlaTrustStore keeps the pinned certificates.
            Security.addProvider(Pkcs12Certificates.PROVIDER)
        }
    }
}
