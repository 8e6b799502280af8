package koeln.becker.nomla.app

import androidx.lifecycle.ViewModel
import koeln.becker.nomla.mumble.session.SessionState

/**
 * The pending-retry countdown ([SessionState.ConnectionLost.reconnectInMillis]), framed once
 * against the given clock per connection loss.
 *
 * The deadline is fixed on the first read for a connection-loss state and kept until a different
 * state is passed in, so every later tick is a plain subtraction against that one origin.
 */
class ReconnectCountdown : ViewModel() {
    private var lost: SessionState.ConnectionLost? = null
    private var deadline: Long = 0

    fun deadline(state: SessionState.ConnectionLost, now: Long): Long {
        // Compared with !=, so a state equal to the previous one keeps the existing deadline. For
        // example, now 10000 and 5000 ms gives 15000; a read at 12000 leaves 3000.
        if (state != lost) {
            lost = state
            deadline = now + state.reconnectInMillis
        }
        return deadline
    }
}
