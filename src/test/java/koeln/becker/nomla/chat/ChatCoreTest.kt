/*
 * Checks two chat pieces on Robolectric: how outgoing message HTML escapes text and optionally
 * renders markdown, and how the image loader treats a data URL and a web URL under the
 * image-loading preference and an address policy. A JDK HttpServer on the loopback interface
 * serves the fixed byte array for /image.png. It starts when each test instance is built and stops
 * after each test. The loader test runs its steps in order: first before the preference is set,
 * then with it set, then with a loader whose policy admits every address.
 */
package koeln.becker.nomla.chat

import android.util.Base64
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import koeln.becker.nomla.Settings
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The outgoing message HTML and the chat image loader with the app's address policy. */
@RunWith(RobolectricTestRunner::class)
class ChatCoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 asks the system for a free port, which the test reads back from web.address. A
     * backlog of 0 leaves the system default.
     */
    private val web = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/image.png") { exchange ->
            exchange.responseHeaders.add("Content-Type", "image/png")
            // Giving the exact body size makes the response carry a fixed Content-Length rather
            // than chunked encoding.
            exchange.sendResponseHeaders(200, PNG.size.toLong())
            exchange.responseBody.use { it.write(PNG) }
        }
        start()
    }

    @After
    fun stop() = web.stop(0)

    @Test
    fun outgoingTextIsEscapedAndMarkdownRendersWhenOn() {
        // Without markdown, angle brackets become entities, asterisks stay literal and the newline
        // becomes <br>. With markdown, the escaped text is wrapped in a paragraph and ** turns
        // into strong.
        assertEquals("a &lt;b&gt; **c**<br>d", outgoingMessageHtml("a <b> **c**\nd", markdown = false))
        assertEquals("<p>a &lt;b&gt; <strong>c</strong></p>", outgoingMessageHtml("a <b> **c**", markdown = true))
    }

    @Test
    fun aDataImageDecodesAndALocalWebImageLoadsOnlyWhereThePolicyAllows() = runBlocking {
        val settings = Settings(app)
        val appLoader = ChatImageLoader.create(app, settings)
        // The data URL loads with the app's own settings, before any image preference is touched.
        assertArrayEquals(PNG, appLoader.fetch("data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP)))

        val url = "http://127.0.0.1:${web.address.port}/image.png"
        // Until loadImages is set in the default preferences, the web URL fails as disabled.
        assertEquals(ImageError.EXTERNAL_DISABLED, failure { appLoader.fetch(url) })
        PreferenceManager.getDefaultSharedPreferences(app).edit { putBoolean("loadImages", true) }
        // With loading on, the app's policy still refuses this loopback address, and that shows up
        // as a NETWORK error.
        assertEquals(ImageError.NETWORK, failure { appLoader.fetch(url) })
        // A policy that admits the address stands in for a public host.
        assertArrayEquals(PNG, ChatImageLoader(settings) { true }.fetch(url))
    }

    /**
     * Returns the ImageError of an ImageFetchException, or null when the fetch succeeds. Any other
     * exception propagates and fails the test.
     */
    private suspend fun failure(fetch: suspend () -> Unit): ImageError? =
        try {
            fetch()
            null
        } catch (e: ImageFetchException) {
            e.error
        }

    private companion object {
        /** The PNG signature and a few bytes: the loader hands bytes on without decoding them. */
        val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2, 3)
    }
}
