package koeln.becker.nomla.util

import android.net.Uri
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.URLSpan

/**
 * One hex digit holds 4 bits, so a byte needs two digits.
 */
private const val NIBBLE_BITS = 4

private const val HEX_RADIX = 16

private const val ESCAPE_LENGTH = 3

/**
 * Chat messages arrive as HTML; these give the text a reader sees, for speech and notifications.
 */
object HtmlUtils {
    /** The text of [html]: tags dropped, entities decoded, line breaks kept. */
    fun toPlainText(html: String): String = parse(html).toString().trim()

    /**
     * Like [toPlainText], with each link replaced by [shortLink] of its host, so a long address is
     * not read out in full. A link without a host keeps its text.
     */
    fun toPlainTextWithShortLinks(html: String, shortLink: (host: String) -> String): String {
        val text = SpannableStringBuilder(parse(html))
        for (link in text.getSpans(0, text.length, URLSpan::class.java)) {
            val host = Uri.parse(link.url).host ?: continue
            text.replace(text.getSpanStart(link), text.getSpanEnd(link), shortLink(host))
        }
        return text.toString().trim()
    }

    private fun parse(html: String): Spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
}
