/*
 * Turns SharedPreferences change callbacks into a Flow of the changed watched keys; the listener
 * is registered when collection starts and removed when the collector cancels.
 */
package koeln.becker.nomla.util

import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun SharedPreferences.changes(keys: Collection<String?>): Flow<String?> = callbackFlow {
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        // A null key means the preferences were cleared: report every watched key
        if (key == null) {
            // trySend drops a key rather than suspending if the flow's buffer is full.
            for (k in keys) trySend(k)
        } else if (key in keys) {
            trySend(key)
        }
    }
    registerOnSharedPreferenceChangeListener(listener)
    awaitClose { unregisterOnSharedPreferenceChangeListener(listener) }
}

fun SharedPreferences.changes(vararg keys: String?): Flow<String?> = changes(keys.toSet())
