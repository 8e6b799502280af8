package koeln.becker.nomla.preference

import koeln.becker.nomla.R

/**
 * The list of settings screens; [SettingsActivity] opens the one picked.
 */
class SettingsHeadersFragment : NomlaPreferenceFragment(R.xml.preference_headers)
