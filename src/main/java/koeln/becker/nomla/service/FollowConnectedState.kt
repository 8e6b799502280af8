/*
 * Reduces the session state to a connected flag and hands each change of that flag to the
 * service's self-mute following.
 */
package koeln.becker.nomla.service

import koeln.becker.nomla.mumble.Session

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun followConnectedState(session: Session, service: NomlaService) {
    // Two non-Connected states in a row yield a single false, and collectLatest cancels a
    // still-running handler call when the flag flips.
    ConnectedStateFlow(session.state)
        .distinctUntilChanged()
        .collectLatest(connectedStateHandler(session, service))
}

/** While connected, the own user's mute changes are followed (see [followSelfMute]). */
internal fun connectedStateHandler(session: Session, service: NomlaService): suspend (Boolean) -> Unit =
    { connected -> service.followSelfMute(session, connected) }
