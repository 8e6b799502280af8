package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.mumble.session.SessionState

// The server state is only exposed while the session is connected.
internal fun connectedServerState(state: SessionState, model: ServerState?): ServerState? {
  // Any other session state yields null, even when a model exists.
  return if (state == SessionState.Connected) model else null
}
