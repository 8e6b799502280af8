/*
 * A dialog preference that only sets its dialog layout, which KeySelectPreferenceDialogFragment
 * inflates.
 */
package koeln.becker.nomla.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.DialogPreference
import koeln.becker.nomla.R

class KeySelectDialogPreference(context: Context, attrs: AttributeSet) : DialogPreference(context, attrs) {
    init {
        dialogLayoutResource = R.layout.dialog_keyselect_preference
    }
}
