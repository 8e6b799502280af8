/*
 * Hosts the settings screens in one container, starting with SettingsHeadersFragment. Each header
 * click creates the named fragment, gives it the header's extras plus its title under ARG_TITLE,
 * and replaces the container on the back stack. Up goes to the back dispatcher, so it pops one
 * screen just as Back does.
 */
package koeln.becker.nomla.preference

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import koeln.becker.nomla.R
import koeln.becker.nomla.databinding.ActivitySettingsBinding
import koeln.becker.nomla.util.Edge
import koeln.becker.nomla.util.padForSystemBars

/**
 * The settings: the list of screens (R.xml.preference_headers), and each screen over it, titled
 * after its header through [NomlaPreferenceFragment.ARG_TITLE]. Up goes back.
 */
class SettingsActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The screens pad only the bottom bar.
        binding.appBar.padForSystemBars(Edge.START, Edge.TOP, Edge.END)
        // NomlaPreferenceFragment titles the action bar.
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only on a fresh start: after recreation the fragment manager restores the shown screen
        // and its back stack, which a new replace would cover with the headers.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, SettingsHeadersFragment())
                .commit()
        }
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // checkNotNull throws if a header has no fragment class name in its XML.
        val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, checkNotNull(pref.fragment))
        // Bundle(pref.extras) copies the extras, so the title is not written into the preference's
        // own bundle.
        fragment.arguments = Bundle(pref.extras).apply {
            putCharSequence(NomlaPreferenceFragment.ARG_TITLE, pref.title)
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.settings_container, fragment)
            .addToBackStack(null)
            .commit()
        // True tells the preference library that this activity handled the navigation.
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
