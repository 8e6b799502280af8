/*
 * Builds the connection settings screen and wires up its battery-optimization row and Tor toggle.
 * On creation it attaches a click handler to the battery row and enables the Tor preference only
 * while Orbot.isInstalled returns true. On every resume it rewrites the battery row's summary.
 */
package koeln.becker.nomla.preference

import android.os.Bundle
import androidx.preference.Preference
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.util.BatteryOptimization
import koeln.becker.nomla.util.Orbot

class ConnectionSettingsFragment : NomlaPreferenceFragment(R.xml.settings_connection) {

    private fun getBatteryPreference(): Preference =
        requireNotNull(preferenceScreen.findPreference<Preference>("battery_optimization"))

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        getBatteryPreference().setOnPreferenceClickListener {
            val context = requireContext()
            // An app that is already exempt opens the settings rather than asking again for an
            // exemption it already has.
            if (BatteryOptimization.isExempt(context)) {
                BatteryOptimization.openSettings(context)
            } else {
                BatteryOptimization.requestExemption(context)
            }
            // Returning true marks the click as handled.
            true
        }
        requireNotNull(preferenceScreen.findPreference<Preference>(Settings.USE_TOR.key)).isEnabled =
            Orbot.isInstalled(requireContext())
    }

    override fun onResume() {
        super.onResume()
        // Doing this in onResume rather than once at creation refreshes the summary after the user
        // comes back from the system settings.
        getBatteryPreference().setSummary(
            if (BatteryOptimization.isExempt(requireContext())) {
                R.string.battery_optimization_unrestricted
            } else {
                R.string.battery_optimization_optimized
            },
        )
    }
}
