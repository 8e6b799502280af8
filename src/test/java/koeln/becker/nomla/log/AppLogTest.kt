/*
 * Checks that AppLog, once installed, turns what NomlaLog writes into a report. The first test
 * logs a warning, an error with an exception and a debug line, each carrying a host name or an
 * IPv4 or IPv6 address, and checks that none of them reaches the report. The second checks that an
 * exception's stack frame with its file and line survives, and that each entry starts with a
 * millisecond time before its level and tag.
 */
package koeln.becker.nomla.log

import java.io.IOException
import koeln.becker.nomla.mumble.util.NomlaLog
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLogTest {

    @Test
    fun theReportMasksServerAddresses() {
        AppLog.install()
        NomlaLog.w("NomlaUdp", "No UDP socket to mumble.example.org:64738")
        NomlaLog.e("NomlaConnection", "Connecting failed", IOException("Unable to resolve host \"voice.example.com\""))
        NomlaLog.d("PortProbe", "isPortOpen(192.168.1.20, 9050): refused; via 2001:db8::1")
        val report = AppLog.report()
        for (address in listOf("mumble.example.org", "voice.example.com", "192.168.1.20", "2001:db8::1")) {
            assertFalse(address, address in report)
        }
        // The host is replaced by a placeholder, but the port after the colon stays in the report.
        assertTrue(report, "<host>:64738" in report)
    }

    @Test
    fun stackFramesAndTimesAreKept() {
        AppLog.install()
        NomlaLog.e("Test", "failed", IllegalStateException())
        val report = AppLog.report()
        assertTrue(report, Regex("""\(AppLogTest\.kt:\d+\)""") in report)
        assertTrue(report, Regex("""\d\d:\d\d:\d\d\.\d{3} E/Test""") in report)
    }
}
