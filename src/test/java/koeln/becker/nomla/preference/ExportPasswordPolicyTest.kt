package koeln.becker.nomla.preference

import org.junit.Assert.assertEquals
import org.junit.Test

/** The password rule of the certificate export, as the export dialog's OK button applies it. */
class ExportPasswordPolicyTest {

    @Test
    fun twoEmptyFieldsAskToConfirmAnUnprotectedBackup() {
        assertEquals(ExportPasswordDecision.CONFIRM_UNPROTECTED, ExportPasswordPolicy.decide("", StringBuilder()))
    }

    @Test
    fun differingEntriesAreAMismatch() {
        assertEquals(ExportPasswordDecision.MISMATCH, ExportPasswordPolicy.decide("secret", StringBuilder("secrte")))
    }

    @Test
    fun anEditBufferHoldingTheSamePasswordExports() {
        // The dialog passes the confirmation field's buffer, which does not equal a String.
        assertEquals(ExportPasswordDecision.EXPORT, ExportPasswordPolicy.decide("secret", StringBuilder("secret")))
    }
}
