package koeln.becker.nomla.service

import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.model.ServerState

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

/// While connected, forwards changes of the own user's self mute and self deafen state, taken
/// from [ServerState.self], to [onSelfMuteChanged].
///
/// States without an own user are ignored, repeated values are collapsed, and the drop skips the
/// initial emission so only later changes are forwarded.
internal suspend fun NomlaService.followSelfMute(session: Session, connected: Boolean): Unit =
    if (connected) {
        // The drop comes after filtering and de-duplication, so it skips the first own-user state,
        // not the first model emission. For example, (false,false), (false,false), (true,false)
        // forwards only (true,false).
        session.model.map { server -> server?.self?.let { it.isSelfMuted to it.isSelfDeafened } }
            .filterNotNull().distinctUntilChanged().drop(1)
            .collect { (muted, deafened) -> onSelfMuteChanged(muted, deafened) }
    } else Unit
