/*
 * Base for settings screens: a subclass passes an XML resource, which is inflated into the
 * preference hierarchy. On every resume, the action bar title is taken from the ARG_TITLE
 * argument. The list is padded to clear the bottom system bar. KeySelectDialogPreference entries
 * open a KeySelectPreferenceDialogFragment keyed by the preference's key instead of a library
 * dialog.
 */
package koeln.becker.nomla.preference

import android.os.Bundle
import android.view.View

import androidx.annotation.XmlRes
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import koeln.becker.nomla.R
import koeln.becker.nomla.util.Edge
import koeln.becker.nomla.util.padForSystemBars

abstract class NomlaPreferenceFragment(@param:XmlRes private val preferencesXml: Int) : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // When rootKey is non-null, the library shows only the subtree under that key, so one XML
        // file can serve nested screens.
        setPreferencesFromResource(preferencesXml, rootKey)
    }

    /**
     * Setzt den Titel der Action-Bar aus dem Argument [ARG_TITLE], sonst den Standard-Titel.
     */
    override fun onResume() {
        super.onResume()
        (requireActivity() as AppCompatActivity).supportActionBar?.let { actionBar ->
            val titleArgument = arguments?.getCharSequence(
                ARG_TITLE
            )
            if (titleArgument != null) {
                actionBar.setTitle(titleArgument)
            } else {
                actionBar.setTitle(R.string.action_settings)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this, the bottom padding would clip the last rows instead of letting them scroll
        // beneath the system bar.
        listView.clipToPadding = false
        listView.padForSystemBars(Edge.BOTTOM)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        // All other preference types keep the library's default dialog handling.
        if (preference !is KeySelectDialogPreference) {
            super.onDisplayPreferenceDialog(preference)
            return
        }
        // Keinen zweiten Dialog oeffnen, wenn bereits einer angezeigt wird.
        if (childFragmentManager.findFragmentByTag(DIALOG_TAG) == null) {
            KeySelectPreferenceDialogFragment()
                .apply { arguments = Bundle().apply { putString(KeySelectPreferenceDialogFragment.ARG_KEY, preference.key) } }
                .show(childFragmentManager, DIALOG_TAG)
        }
    }

    companion object {
        const val ARG_TITLE = "title"
        private const val DIALOG_TAG = "androidx.preference.PreferenceFragment.DIALOG"
    }
}
