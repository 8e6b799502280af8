package koeln.becker.nomla.preference

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings

/**
 * The name and certificate settings; the certificate rows start their activities.
 */
class AuthenticationSettingsFragment : NomlaPreferenceFragment(R.xml.settings_authentication) {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        // Started by class from code: a preference <intent> would have to name the application
        // id, which differs from the package.
        start(Settings.CERTIFICATE.key, CertificateSelectActivity::class.java)
        start(IMPORT_CERTIFICATE, CertificateImportActivity::class.java)
        start(EXPORT_CERTIFICATE, CertificateExportActivity::class.java)
        start(CLEAR_SERVER_CERTIFICATES, ServerCertificateClearActivity::class.java)
    }

    private fun start(key: String, activity: Class<out Activity>) {
        requireNotNull(findPreference<Preference>(key)).intent = Intent(requireContext(), activity)
    }

    private companion object {
        const val IMPORT_CERTIFICATE = "importCertificate"
        const val EXPORT_CERTIFICATE = "exportCertificate"
        const val CLEAR_SERVER_CERTIFICATES = "clearServerCertificates"
    }
}
