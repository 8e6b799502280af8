/*
 * Hands out the coroutine scope held by the AppContainer for the given context.
 */
package koeln.becker.nomla.util

import android.content.Context
import koeln.becker.nomla.app.AppContainer
import kotlinx.coroutines.CoroutineScope

/** Provides the application [CoroutineScope]. */
object ApplicationScope {
    fun of(context: Context): CoroutineScope = AppContainer.of(context).scope
}
