package koeln.becker.nomla.preference

import koeln.becker.nomla.R

/**
 * All of the about screen comes from the settings_about XML resource.
 */
class AboutSettingsFragment : NomlaPreferenceFragment(R.xml.settings_about)
