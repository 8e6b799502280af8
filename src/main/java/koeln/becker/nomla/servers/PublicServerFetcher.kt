/*
 * Downloads the public server list over HTTP on the IO dispatcher and turns its XML into
 * PublicServer values with a pull parser. HTTP error statuses, malformed XML and a server without
 * a usable port all surface as IOException, which fetch logs and then rethrows.
 */
package koeln.becker.nomla.servers

import android.util.Xml
import java.io.IOException
import java.io.StringReader
import java.util.concurrent.TimeUnit

import koeln.becker.nomla.db.PublicServer
import koeln.becker.nomla.mumble.util.NomlaLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

private const val MUMBLE_PUBLIC_URL = "https://publist.mumble.info/v1/list"
private const val CONNECT_TIMEOUT_S = 10L
private const val READ_TIMEOUT_S = 15L
private const val CALL_TIMEOUT_S = 30L
/**
 * Any status from 400 up counts as a failure; lower codes go on to parsing.
 */
private const val FIRST_ERROR_STATUS = 400
private const val TAG = "PublicServerFetcher"

/**
 * Fetches the public server list from [url]: XML with one
 * `<server name ca continent_code country country_code ip port region url/>` element a server.
 */
class PublicServerFetcher(private val url: String = MUMBLE_PUBLIC_URL) {

    /**
     * The call timeout caps the whole request at 30 seconds, even when connect and read each stay
     * within their own limits.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT_S, TimeUnit.SECONDS)
        .callTimeout(CALL_TIMEOUT_S, TimeUnit.SECONDS)
        .build()

    /** The servers of the list; throws an [IOException] when it cannot be fetched or read. */
    suspend fun fetch(): List<PublicServer> = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.code >= FIRST_ERROR_STATUS) throw IOException("HTTP ${response.code} from $url")
                parse(response.body!!.string())
            }
        } catch (e: IOException) {
            NomlaLog.w(TAG, "Fetching the public server list failed", e)
            throw e
        }
    }

    private fun parse(xml: String): List<PublicServer> {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        val servers = mutableListOf<PublicServer>()
        try {
            // Every server start tag counts wherever it sits, whatever its nesting depth.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "server") servers += parser.server()
            }
        } catch (e: XmlPullParserException) {
            // Wrapping the parser error keeps IOException as the only failure callers must handle.
            throw IOException("Malformed server list", e)
        }
        return servers
    }

    /** The server of the `<server>` element the parser is at; a missing text attribute reads as empty. */
    private fun XmlPullParser.server(): PublicServer {
        // Attributes are looked up without a namespace.
        fun text(name: String): String = getAttributeValue(null, name).orEmpty()
        // Only a ca value of exactly "1" reads as true. A missing or non-numeric port such as
        // "abc" aborts the whole list, not just that server.
        return PublicServer(
            name = text("name"),
            ca = text("ca") == "1",
            continentCode = text("continent_code"),
            country = text("country"),
            countryCode = text("country_code"),
            ip = text("ip"),
            port = text("port").toIntOrNull() ?: throw IOException("Server ${text("name")} without a port"),
            region = text("region"),
            url = text("url"),
        )
    }
}
