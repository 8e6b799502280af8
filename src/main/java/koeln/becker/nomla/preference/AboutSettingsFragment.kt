/*
 * Shows the about screen and lets the user share the app log. A click on the share-log row writes
 * AppLog.report() out through AppLog.export and offers the returned uri in a chooser.
 */
package koeln.becker.nomla.preference

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import java.io.IOException
import koeln.becker.nomla.R
import koeln.becker.nomla.log.AppLog
import koeln.becker.nomla.ui.showSnackbar

/**
 * The about screen from the settings_about XML resource; its share-log row sends the redacted
 * [AppLog.report] to another app.
 */
class AboutSettingsFragment : NomlaPreferenceFragment(R.xml.settings_about) {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        // requireNotNull fails at once if the XML lacks the shareLog key; returning true marks the
        // click as handled.
        requireNotNull(findPreference<Preference>(SHARE_LOG)).setOnPreferenceClickListener {
            shareLog()
            true
        }
    }

    private fun shareLog() {
        val uri = try {
            AppLog.export(requireContext(), AppLog.report())
        } catch (e: IOException) {
            showSnackbar(R.string.share_log_failed)
            return
        }
        startActivity(Intent.createChooser(AppLog.shareIntent(uri, getString(R.string.share_log)), null))
    }

    private companion object {
        const val SHARE_LOG = "shareLog"
    }
}
