/*
 * Passes the settings_chat XML resource to NomlaPreferenceFragment and adds nothing else.
 */
package koeln.becker.nomla.preference

import koeln.becker.nomla.R

class ChatSettingsFragment : NomlaPreferenceFragment(R.xml.settings_chat)
