/*
 * Checks that HtmlUtils turns a chat message with an escaped ampersand, a link and a line break
 * into plain text, both with the full link and with a short one.
 */
package koeln.becker.nomla.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HtmlUtilsTest {
    private val message = "Look &amp; see: <a href=\"https://www.example.org/a/very/long/path?q=1\">" +
        "https://www.example.org/a/very/long/path?q=1</a><br/>"

    @Test
    fun aMessageWithALinkBecomesPlainTextWithTheShortLink() {
        assertEquals("Look & see: https://www.example.org/a/very/long/path?q=1", HtmlUtils.toPlainText(message))
        assertEquals(
            "Look & see: link to www.example.org",
            HtmlUtils.toPlainTextWithShortLinks(message) { host -> "link to $host" },
        )
    }
}
