package koeln.becker.nomla.util

import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.session.NomlaEvent
import koeln.becker.nomla.mumble.session.inMainThreadSlices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Collects [Session.events] on the main thread for the duration of [scope],
 * invoking [onEvent] for each [NomlaEvent].
 *
 * The collector is started [CoroutineStart.UNDISPATCHED] on
 * `Dispatchers.Main.immediate`, so it begins collecting before [launch]
 * returns instead of waiting for a later main-looper pass.
 *
 * @return the collecting [Job].
 */
fun collectEvents(
    scope: CoroutineScope,
    session: Session,
    onEvent: (NomlaEvent) -> Unit,
) = scope.launch(Dispatchers.Main.immediate, CoroutineStart.UNDISPATCHED) {
    // Flow collection keeps the collector's context, so onEvent always runs on the main
    // dispatcher. Collection stops only when scope or the returned Job is cancelled.
    session.events.inMainThreadSlices().collect { onEvent(it) }
}
