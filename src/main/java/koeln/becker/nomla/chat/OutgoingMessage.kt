package koeln.becker.nomla.chat

import android.text.TextUtils
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

/** Markdown with the HTML typed into it escaped, and single line breaks kept. */
private val markdownRenderer = HtmlRenderer.builder().escapeHtml(true).softbreak("<br>").build()

private val markdownParser = Parser.builder().build()

/**
 * The HTML body a typed [text] is sent as: rendered from Markdown when [markdown] is on, else the
 * text with its HTML escaped and its line breaks kept.
 */
fun outgoingMessageHtml(text: String, markdown: Boolean): String =
    if (markdown) {
        markdownRenderer.render(markdownParser.parse(text)).trim()
    } else {
        TextUtils.htmlEncode(text).replace("\n", "<br>")
    }
