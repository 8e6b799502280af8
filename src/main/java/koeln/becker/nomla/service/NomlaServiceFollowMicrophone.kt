package koeln.becker.nomla.service

import koeln.becker.nomla.mumble.Session

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

/**
 * Reports every value of the session's capture-silenced state, including the initial one,
 * to [onMicrophoneBlocked].
 */
internal suspend fun NomlaService.followMicrophone(session: Session) {
    // The empty collect only drives onEach, and suspends until the flow ends or the coroutine is
    // cancelled.
    session.audio.captureSilenced.onEach { silenced -> onMicrophoneBlocked(session, silenced) }
        .collect()
}
