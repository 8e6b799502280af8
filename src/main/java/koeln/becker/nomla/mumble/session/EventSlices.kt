package koeln.becker.nomla.mumble.session

import android.os.SystemClock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.yield

/** The most events handed on in one pass of the main looper. */
private const val SLICE_EVENTS = 64

/** The longest time events are handed on in one pass of the main looper. */
private const val SLICE_MILLIS = 8L

/**
 * Hands the events on in slices of at most [SLICE_EVENTS] events or [SLICE_MILLIS] ms, yielding
 * to the collector's dispatcher between them: collected on the main thread, a burst from the
 * session's event buffer then cannot hold up drawing and input.
 */
public fun Flow<NomlaEvent>.inMainThreadSlices(): Flow<NomlaEvent> = flow {
    var sliceStart = SystemClock.uptimeMillis()
    var count = 0
    collect { event ->
        emit(event)
        if (++count >= SLICE_EVENTS || SystemClock.uptimeMillis() - sliceStart >= SLICE_MILLIS) {
            // Even on Dispatchers.Main.immediate this posts the rest to the looper.
            yield()
            count = 0
            sliceStart = SystemClock.uptimeMillis()
        }
    }
}
