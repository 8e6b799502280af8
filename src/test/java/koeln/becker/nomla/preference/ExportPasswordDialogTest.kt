package koeln.becker.nomla.preference

import android.text.InputType
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import koeln.becker.nomla.databinding.DialogExportPasswordBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The export password dialog's layout, packed by aapt, inflated through its committed binding. */
@RunWith(RobolectricTestRunner::class)
class ExportPasswordDialogTest {

    @Test
    fun bindingFindsBothHiddenPasswordFields() {
        val context = ContextThemeWrapper(
            RuntimeEnvironment.getApplication(),
            com.google.android.material.R.style.Theme_Material3_DayNight_NoActionBar,
        )
        val binding = DialogExportPasswordBinding.inflate(LayoutInflater.from(context))

        val hidden = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        assertEquals(hidden, binding.exportPassword.inputType)
        assertEquals(hidden, binding.exportPasswordConfirm.inputType)
    }
}
