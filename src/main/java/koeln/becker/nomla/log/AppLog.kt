/*
 * Keeps recent app log records in memory and turns them into a text report for sharing. install
 * adds the platform log sink and the ring buffer to NomlaLog, so only later records reach the
 * buffer; report puts build and device details before the buffer dump and passes the whole text
 * through LogRedaction.redact; export writes it to a cache file whose FileProvider URI shareIntent
 * then sends.
 */
package koeln.becker.nomla.log

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import koeln.becker.nomla.BuildConfig
import koeln.becker.nomla.mumble.util.AndroidLogSink
import koeln.becker.nomla.mumble.util.NomlaLog

/**
 * The buffer holds at most this many records, overwriting the oldest.
 */
private const val CAPACITY = 2000
private const val DIRECTORY = "shared_logs"
private const val FILE_NAME = "nomla-log.txt"

object AppLog {
    val buffer = LogBuffer(CAPACITY)

    fun install() {
        NomlaLog.addSink(AndroidLogSink)
        NomlaLog.addSink(buffer)
    }

    fun report(): String = LogRedaction.redact("Nomla ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}, ${BuildConfig.FLAVOR}), " +
        "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}\n\n" +
        buffer.dump())

    fun export(context: Context, report: String): Uri {
        val directory = File(context.cacheDir, DIRECTORY)
        directory.mkdirs()
        val file = File(directory, FILE_NAME)
        // Each export overwrites the same file, so only the latest report remains.
        file.writeText(report)
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    // The receiving app is granted read access to the shared file.
    fun shareIntent(uri: Uri, subject: String): Intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .apply { clipData = ClipData.newRawUri(subject, uri) }
}
