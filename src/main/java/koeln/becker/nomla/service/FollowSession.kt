package koeln.becker.nomla.service

import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.session.SessionState
import koeln.becker.nomla.util.collectEvents
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Follows [session] for as long as its state flow is collected. Each collector runs in its own
 * undispatched child coroutine of a shared scope.
 */
suspend fun NomlaService.follow(session: Session): Unit = coroutineScope {
	// Every session event is handed to the service.
	collectEvents(session) { onEvent(session, it) }
	// Undispatched, each collector subscribes before the next launch, so all are collecting before
	// the state flow is.
	launch(CoroutineStart.UNDISPATCHED) {
		session.incomingMessages.collect { message ->
			chatAlerts.onIncomingText(
				message = message,
				activePairs = session.activeChatPairs,
				channelNavigationTarget = channelNavigationTarget,
				onPending = session::onIncomingChatPending,
				postNotification = ::notifyChatReceived,
			)
		}
	}
	launch(CoroutineStart.UNDISPATCHED) {
		session.kickedEvents.collect { event -> event?.let { onKicked(session, it) } }
	}
	launch(CoroutineStart.UNDISPATCHED) {
		// collectLatest cancels a still-running grant handler when a newer grant arrives; null
		// grants are skipped.
		session.permissionGrants.collectLatest { grant -> grant?.let { onPermissionGranted(session, it) } }
	}
	launch(CoroutineStart.UNDISPATCHED) {
		session.listenerStarted.collectLatest { listener -> listener?.let { onListenerStarted(session) } }
	}
	// Reports when the local user starts talking; the initial value is skipped.
	launch(CoroutineStart.UNDISPATCHED) {
		val self = session.model.map { it?.selfSession }.distinctUntilChanged()
		// No value appears until both flows have emitted at least once.
		combine(self, session.talkStates) { selfSession, talking -> selfSession != null && selfSession in talking }
			.distinctUntilChanged()
			.drop(1)
			.collect { talking -> if (talking) onStartedTalking(session) }
	}
	// Leaving the connected state ends the connection.
	var previous: SessionState? = null
	session.state.collect { state ->
		renderSessionState(session, state)
		if (state == SessionState.Connected) {
			onSynchronized(session)
		} else if (previous == SessionState.Connected) {
			onConnectionEnded()
		}
		previous = state
	}
}
