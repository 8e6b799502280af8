package koeln.becker.nomla.chat

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import koeln.becker.nomla.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Images larger than this are not loaded (8 MiB). */
private const val MAX_IMAGE_BYTES = 8L * 1024 * 1024

private const val CONNECT_TIMEOUT_S = 10L
private const val CALL_TIMEOUT_S = 30L

private const val DATA_SCHEME = "data:"
private const val BASE64_MARK = ";base64"
private const val IMAGE_TYPE = "image/"

/**
 * Loads the images of chat messages: a `data:` URI is decoded here; an http(s) image is fetched
 * when [Settings.isLoadImagesEnabled], and only from an address the [policy] allows. Every
 * failure is an [ImageFetchException] telling why.
 */
class ChatImageLoader(
    private val settings: Settings,
    policy: AddressPolicy = AddressPolicy.PUBLIC,
) {
    // A network interceptor: it sees the address the connection really went to.
    private val client = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
        .callTimeout(CALL_TIMEOUT_S, TimeUnit.SECONDS)
        .addNetworkInterceptor(ConnectedAddressGuard(policy))
        .build()

    /** The bytes of the image [source] names. */
    @Throws(ImageFetchException::class)
    suspend fun fetch(source: String): ByteArray = when {
        source.startsWith(DATA_SCHEME, ignoreCase = true) -> decodeData(source)
        source.startsWith("http://", ignoreCase = true) || source.startsWith("https://", ignoreCase = true) ->
            if (settings.isLoadImagesEnabled) withContext(Dispatchers.IO) { download(source) }
            else throw ImageFetchException(ImageError.EXTERNAL_DISABLED)
        else -> throw ImageFetchException(ImageError.UNSUPPORTED)
    }

    /** `data:image/...;base64,...`: other media types and encodings are not images we show. */
    private fun decodeData(uri: String): ByteArray {
        val comma = uri.indexOf(',')
        if (comma < 0) throw ImageFetchException(ImageError.MALFORMED)
        val header = uri.substring(DATA_SCHEME.length, comma)
        if (!header.startsWith(IMAGE_TYPE, ignoreCase = true) || !header.endsWith(BASE64_MARK, ignoreCase = true)) {
            throw ImageFetchException(ImageError.UNSUPPORTED)
        }
        val bytes = try {
            Base64.decode(uri.substring(comma + 1), Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            throw ImageFetchException(ImageError.MALFORMED, e)
        }
        if (bytes.size > MAX_IMAGE_BYTES) throw ImageFetchException(ImageError.TOO_LARGE)
        return bytes
    }

    private fun download(url: String): ByteArray {
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            throw ImageFetchException(ImageError.MALFORMED, e)
        }
        try {
            client.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) throw ImageFetchException(ImageError.NETWORK)
                if (body.contentType()?.type != IMAGE_TYPE.trimEnd('/')) throw ImageFetchException(ImageError.UNSUPPORTED)
                if (body.contentLength() > MAX_IMAGE_BYTES) throw ImageFetchException(ImageError.TOO_LARGE)
                val source = body.source()
                // A body of unknown length is read no further than one byte past the limit.
                if (source.request(MAX_IMAGE_BYTES + 1)) throw ImageFetchException(ImageError.TOO_LARGE)
                return source.buffer.readByteArray()
            }
        } catch (e: ImageRefusedException) {
            throw ImageFetchException(e.error, e)
        } catch (e: InterruptedIOException) {
            throw ImageFetchException(ImageError.TIMEOUT, e)
        } catch (e: IOException) {
            throw ImageFetchException(ImageError.NETWORK, e)
        }
    }

    companion object {
        /** The app's loader, with the public-address [AddressPolicy]. */
        fun create(context: Context, settings: Settings): ChatImageLoader = ChatImageLoader(settings)
    }
}
