package koeln.becker.nomla.servers

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress

import koeln.becker.nomla.db.PublicServer

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PublicServerFetcher against an HTTP server on 127.0.0.1 that answers as the test sets. */
@RunWith(RobolectricTestRunner::class)
class PublicServerFetcherTest {

    private var status = 200
    private var body = ""

    /**
     * Port 0 lets the system choose a free port, which the fetcher's URL reads back from
     * http.address.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/list") { exchange ->
            val bytes = body.toByteArray()
            // The declared length is the byte count of the UTF-8 body, which differs from its
            // character count when the body holds non-ASCII text.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    private val fetcher = PublicServerFetcher("http://127.0.0.1:${http.address.port}/v1/list")

    @After
    fun stopHttp() = http.stop(0)

    @Test
    fun readsTheServersOfTheList() = runBlocking {
        // The parser must turn &amp; into & and ca="1" or "0" into true or false; an empty url
        // stays an empty string.
        body = """
            <?xml version="1.0" encoding="UTF-8"?>
            <servers>
            <server name="Köln &amp; Friends" ca="1" continent_code="EU" country="Germany" country_code="DE" ip="voice.example.de" port="64738" region="NRW" url="https://example.de/"/>
            <server name="Lake" ca="0" continent_code="NA" country="Canada" country_code="CA" ip="203.0.113.7" port="64739" region="Ontario" url=""/>
            </servers>
        """.trimIndent()
        assertEquals(
            listOf(
                PublicServer("Köln & Friends", true, "EU", "Germany", "DE", "voice.example.de", 64738, "NRW", "https://example.de/"),
                PublicServer("Lake", false, "NA", "Canada", "CA", "203.0.113.7", 64739, "Ontario", ""),
            ),
            fetcher.fetch(),
        )
    }

    @Test
    fun anErrorStatusOrAMalformedListIsAnError() {
        // A 500 status is an error even with a well-formed body.
        status = 500
        body = "<servers></servers>"
        assertThrows(IOException::class.java) { runBlocking { fetcher.fetch() } }
        status = 200
        // A cut-off document is an error even with status 200.
        body = "<servers><server name=\"Cut\" ip=\"192.0.2.1\" po"
        assertThrows(IOException::class.java) { runBlocking { fetcher.fetch() } }
    }
}
