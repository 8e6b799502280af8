package koeln.becker.nomla.preference

import koeln.becker.nomla.R

/**
 * All control settings come from the settings_controls XML resource; NomlaPreferenceFragment
 * opens the dialog of the push-to-talk key.
 */
class ControlsSettingsFragment : NomlaPreferenceFragment(R.xml.settings_controls)
