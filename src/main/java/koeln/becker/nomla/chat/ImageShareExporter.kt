package koeln.becker.nomla.chat

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import koeln.becker.nomla.R

/** The cache folder of shared images; res/xml/file_provider_paths lists it. */
private const val SHARE_DIRECTORY = "shared_images"

private const val DEFAULT_NAME = "image"

private const val SHARED_TYPE = "image/*"

/** What may not stand in a file name. */
private val UNSAFE_NAME = Regex("[^A-Za-z0-9._-]")

/** Writes chat images to the cache for other apps to read. Blocking: run it off the main thread. */
class ImageShareExporter(private val context: Context) {

    /**
     * Writes [bytes] to a cache file named after [source] (the file of a URL, the type of a data URI)
     * and returns its FileProvider URI.
     */
    @Throws(IOException::class)
    fun export(source: String, bytes: ByteArray): Uri {
        val directory = File(context.cacheDir, SHARE_DIRECTORY)
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create $directory")
        val file = File(directory, fileName(source))
        file.writeBytes(bytes)
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    private fun fileName(source: String): String {
        val name = if (source.startsWith("data:", ignoreCase = true)) {
            // data:image/png;base64,... is saved as image.png.
            "$DEFAULT_NAME." + source.substringAfter('/').substringBefore(';').substringBefore(',')
        } else {
            Uri.parse(source).lastPathSegment ?: DEFAULT_NAME
        }
        return name.replace(UNSAFE_NAME, "_")
    }
}

/** The system chooser for sending the image at [uri] to another app, which may read it. */
fun shareChooser(context: Context, uri: Uri): Intent {
    val send = Intent(Intent.ACTION_SEND)
        .setType(SHARED_TYPE)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .apply { clipData = ClipData.newRawUri(null, uri) }
    return Intent.createChooser(send, context.getString(R.string.chat_image_share))
}
