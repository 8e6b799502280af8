/*
 * Keeps pinned server certificates in a BKS KeyStore file in the app's private files directory.
 * getTrustStore loads that file, or an empty store if none exists yet. pinCertificate edits a
 * loaded store and writes it back through saveTrustStore, while clearTrustStore deletes the file
 * so the next load starts empty. Each call reloads from disk, so changes to a returned KeyStore
 * persist only once saveTrustStore is called.
 */
package koeln.becker.nomla.util

import android.content.Context
import koeln.becker.nomla.mumble.net.CertificatePins
import java.io.File
import java.io.FileNotFoundException
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Collections

object NomlaTrustStore {
    const val STORE_PASSWORD = ""
    const val STORE_FORMAT = "BKS"
    private const val STORE_FILE = "nomla-store.bks"

    fun getTrustStore(context: Context): KeyStore {
        val trustStore = KeyStore.getInstance(STORE_FORMAT)

        // A KeyStore must be loaded before use; load failures other than a missing file propagate
        // to the caller.
        try {
            context.openFileInput(STORE_FILE).use { trustStore.load(it, STORE_PASSWORD.toCharArray()) }
        } catch (e: FileNotFoundException) {
            // No saved store yet: start with an empty one
            trustStore.load(null, null)
        }
        return trustStore
    }

    fun saveTrustStore(context: Context, trustStore: KeyStore) {
        // Rewrites the whole file with the store's current contents.
        context.openFileOutput(STORE_FILE, Context.MODE_PRIVATE).use { trustStore.store(it, STORE_PASSWORD.toCharArray()) }
    }

    /**
     * Pins [certificate] as the trust anchor for [host]. Anything already pinned for the
     * host is forgotten first.
     */
    fun pinCertificate(context: Context, host: String, certificate: X509Certificate) {
        val trustStore = getTrustStore(context)
        val alias = CertificatePins.aliasFor(host)
        // Existing aliases are also passed through aliasFor, so any entry mapping to the same
        // alias is removed, not only an exact match; Collections.list copies the enumeration
        // before deleting.
        Collections.list(trustStore.aliases())
            .filter { CertificatePins.aliasFor(it) == alias }
            .forEach { trustStore.deleteEntry(it) }
        trustStore.setCertificateEntry(alias, certificate)
        saveTrustStore(context, trustStore)
    }

    /**
     * Deletes the entire trust store.
     */
    fun clearTrustStore(context: Context) {
        context.deleteFile(STORE_FILE)
    }

    fun getTrustStorePath(context: Context): String? {
        val path = File(context.filesDir, STORE_FILE)
        return if (path.exists()) path.absolutePath else null
    }
}
