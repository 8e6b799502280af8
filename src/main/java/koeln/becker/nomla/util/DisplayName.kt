package koeln.becker.nomla.util

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import koeln.becker.nomla.mumble.util.NomlaLog

private const val TAG = "DisplayName"

/** The display name of the [uri], or null if it has none or cannot be read. */
fun ContentResolver.displayName(uri: Uri): String? =
    try {
        // use closes the cursor; a null cursor or no first row gives null.
        query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    } catch (e: SecurityException) {
        // A denied read yields null instead of an exception for the caller.
        NomlaLog.w(TAG, "No access to the name of $uri", e)
        null
    } catch (e: IllegalArgumentException) {
        NomlaLog.w(TAG, "The provider of $uri has no display name", e)
        null
    }
