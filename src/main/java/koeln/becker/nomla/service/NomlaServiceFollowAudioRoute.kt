package koeln.becker.nomla.service

import koeln.becker.nomla.mumble.Session

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.drop

/** Applies every audio route change of the session. [drop]: the initial emission at collection
 *  start is skipped, so only later changes are applied. */
internal suspend fun NomlaService.followAudioRoute(session: Session) {
    // Suspends until the route flow completes or the calling coroutine is cancelled; routes are
    // applied one at a time.
    session.audio.route.drop(1).collect { route ->
        applyAudioRoute(route)
    }
}
