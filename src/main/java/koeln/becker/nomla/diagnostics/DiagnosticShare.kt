package koeln.becker.nomla.diagnostics

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import koeln.becker.nomla.mumble.diagnostics.DiagnosticCapture

/**
 * Writes an export and hands it to the system's share sheet.
 *
 * - The file is handed over by a FileProvider URI from the app's own `cacheDir`.
 * - A previous export is deleted before a new one is written ([clear]), so at most one
 *   export sits on the device, however often export is tapped.
 */
object DiagnosticShare {

    /** The file of the last successful export, or null once it was cleared. */
    private var exported: File? = null

    /**
     * The lock serializes export, clear and clearAtStart, so no clear deletes a file mid-write and
     * exported is only touched while it is held.
     */
    private val lock = Any()
    private val epochs = AtomicLong()

    /**
     * The current generation. A caller takes this snapshot before it begins writing, so
     * that [export] refuses a write started before a [revokeAll].
     */
    fun epoch(): Long = epochs.get()

    /** Invalidates every export that is still on its way. */
    fun revokeAll() {
        // This is not under the lock, so it never waits for a write in progress. An export that
        // passed its check before the increment still completes and returns its URI; only
        // snapshots taken earlier fail from now on.
        epochs.incrementAndGet()
    }

    /**
     * Streams the zip to `cacheDir/shared_diagnostics`, deleting any previous export first,
     * and returns a FileProvider URI for it. The zip is never assembled in memory.
     *
     * @throws Revoked if [epoch] is no longer the current generation.
     */
    fun export(context: Context, capture: DiagnosticCapture, review: CaptureReview, epoch: Long = epoch()): Uri = synchronized(lock) {
        // Checked under the lock, before anything is written.
        if (epoch != epochs.get()) throw Revoked()
        // This runs before writing, so at most one export exists and a file with the same name is
        // replaced. Re-entering the lock is fine because JVM monitors are reentrant.
        clear(context)
        val dir = File(context.cacheDir, DIRECTORY).apply { mkdirs() }
        val file = File(dir, fileName(capture.startedAtEpochMs))
        try {
            // use closes the stream before the catch runs, so the delete below acts on a closed
            // file.
            file.outputStream().buffered().use { stream ->
                DiagnosticZip.write(capture, review, AppInfo.current(), stream)
            }
        } catch (failure: Throwable) {
            // No partly written file is left behind.
            file.delete()
            throw failure
        }
        // exported is set only once the zip is fully written and closed. A failed write leaves it
        // null, as clear() left it.
        exported = file
        // FileProvider throws IllegalArgumentException if the authority or the directory isn't
        // configured. In that case the file stays and exported already points to it.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /** Forgets the last export and deletes every file in the directory. */
    fun clear(context: Context) = synchronized(lock) {
        exported = null
        // deleteRecursively also removes subdirectories.
        deleteFiles(context) { true }
    }

    /** Deletes the directory's leftovers, all but the last export. */
    fun clearAtStart(context: Context) = synchronized(lock) {
        val sent = exported
        // exported lives only in memory, so in a fresh process it is null and every file in the
        // directory is deleted.
        deleteFiles(context) { it != sent }
    }

    /** Deletes the directory's entries that [keep] selects; the directory itself stays. */
    private fun deleteFiles(context: Context, keep: (File) -> Boolean) {
        // listFiles returns null when the directory is missing or unreadable; nothing is deleted
        // then.
        File(context.cacheDir, DIRECTORY)
            .listFiles()?.filter(keep)?.forEach { it.deleteRecursively() }
    }

    /** Thrown by [export] when the export was revoked. */
    class Revoked : IllegalStateException("the diagnostics export was revoked")

    /** File name time, in UTC. */
    private val NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT).withZone(ZoneOffset.UTC)

    /**
     * The name is the capture's start in UTC, formatted with Locale.ROOT so the digits don't
     * depend on the device locale.
     */
    private fun fileName(startedAtEpochMs: Long): String =
        "nomla-diagnose-${NAME_TIME.format(Instant.ofEpochMilli(startedAtEpochMs))}.zip"

    /**
     * Renaming this leaves files in the old directory, which nothing here cleans up.
     */
    const val DIRECTORY = "shared_diagnostics"

    private const val MIME_TYPE = "application/zip"

    /**
     * The sharing intent: the URI as stream extra and as [ClipData], read permission granted,
     * and [subject] as the subject.
     */
    fun shareIntent(uri: Uri, subject: String): Intent = Intent(Intent.ACTION_SEND)
        .setType(MIME_TYPE)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .apply { clipData = ClipData.newRawUri(subject, uri) }
}
