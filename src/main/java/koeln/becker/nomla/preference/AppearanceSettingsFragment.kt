package koeln.becker.nomla.preference

import koeln.becker.nomla.R

/**
 * All appearance settings come from the settings_appearance XML resource.
 */
class AppearanceSettingsFragment : NomlaPreferenceFragment(R.xml.settings_appearance)
