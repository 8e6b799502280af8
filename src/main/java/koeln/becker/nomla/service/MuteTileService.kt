package koeln.becker.nomla.service

import android.service.quicksettings.TileService
import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.session.SessionState
import koeln.becker.nomla.session.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Quick Settings tile that shows and toggles the self-mute state of the connected session.
 */
class MuteTileService : TileService() {

    private val sessions: SessionManager get() = SessionManager.get(this)

    /** Lifecycle-bound to the tile's listening window (between [onStartListening] and [onStopListening]). */
    private var scope: CoroutineScope? = null

    override fun onStartListening() {
        super.onStartListening()
        // A fresh scope per listening window; Main.immediate keeps every render on the main
        // thread, and SupervisorJob stops one failed child from cancelling the others.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).also { scope = it }

        // Show the not-connected state until the session emits.
        render(null)

        scope.launch {
            // collectLatest cancels the previous session's inner collection when a new session is
            // emitted, so only the current session drives the tile.
            sessions.session.collectLatest { session ->
                if (session == null) return@collectLatest render(null)
                // Only a connected session reports a mute state.
                combine(session.state, session.model) { state, model ->
                    val selfMuted = model?.self?.isSelfMuted
                    // Any state other than Connected renders as null, the not-connected tile, even
                    // if the model still holds a self.
                    if (state == SessionState.Connected) selfMuted else null
                }
                    .distinctUntilChanged()
                    .collect { selfMuted -> render(selfMuted) }
            }
        }
    }

    override fun onStopListening() {
        // Cancelling stops all collection, so nothing renders after the tile has stopped
        // listening.
        scope?.cancel()
        scope = null
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        sessions.connected?.let { toggleSelfMute(it) }
    }

    /**
     * Renders the tile for [selfMuted]; null means not connected. The decision logic lives in
     * [MuteTileModel].
     */
    private fun render(selfMuted: Boolean?) {
        // qsTile can be null outside the listening window; the update is then dropped.
        val tile = qsTile ?: return
        val model = MuteTileModel.of(selfMuted)
        tile.state = model.state
        tile.subtitle = model.subtitle?.let { getString(it) }
        tile.updateTile()
    }
}

/**
 * Toggles self-mute of [session]; unmuting also clears self-deafen.
 */
fun toggleSelfMute(session: Session) {
    val self = session.model.value?.self ?: return
    val muteWanted = !self.isSelfMuted
    // Deafen is kept only when muting: muted and deafened unmutes to (false, false); unmuted and
    // deafened mutes to (true, true).
    session.actions.setSelfMuteDeafState(muteWanted, self.isSelfDeafened && muteWanted)
}

/** Toggles self-deafen of [session]; deafening also mutes and undeafening also unmutes. */
fun toggleSelfDeafen(session: Session) {
    val self = session.model.value?.self ?: return
    val deafenWanted = !self.isSelfDeafened
    // Mute always follows deafen, so deafened is never reached unmuted.
    session.actions.setSelfMuteDeafState(deafenWanted, deafenWanted)
}
