/*
 * Shows a strip with the connection phase of the activity's session manager and hides it once the
 * session is connected or has ended. Each new state replaces the previous state's work, so a
 * running countdown stops as soon as the state changes. The countdown's deadline comes from an
 * activity-scoped ViewModel, so it survives a configuration change instead of starting over. The
 * cancel button checks the current state to choose between disconnecting and stopping the retries.
 */
package koeln.becker.nomla.app

import android.annotation.SuppressLint
import android.os.SystemClock
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.databinding.ConnectionBannerBinding
import koeln.becker.nomla.mumble.session.SessionState
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.util.Edge
import koeln.becker.nomla.util.padForSystemBars
import koeln.becker.nomla.util.whileStarted
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/** One tick of the reconnect countdown. */
private const val SECOND_MS = 1_000L

/**
 * The strip that shows connection progress, the reconnect countdown and a cancel button.
 */
class ConnectionBanner(
    private val activity: AppCompatActivity,
    private val binding: ConnectionBannerBinding,
    private val settings: Settings,
    private val sessions: SessionManager,
) {
    /**
     * Scoped to the activity, so a recreated screen reuses the same instance and therefore the
     * same deadline.
     */
    private val countdown = ViewModelProvider(activity)[ReconnectCountdown::class.java]

    init {
        binding.root.padForSystemBars(Edge.START, Edge.END)
        binding.connectionBannerCancel.setOnClickListener { cancel() }

        // collectLatest cancels a show call still suspended in countDown as soon as the next state
        // arrives.
        activity.whileStarted {
            sessions.state.collectLatest(::show)
        }
    }

    @SuppressLint("SetTextI18n")
    private suspend fun show(state: SessionState) = when (state) {
        SessionState.Connecting -> showProgress(R.string.connecting_to_server)

        is SessionState.Reconnecting ->
            showProgress(R.string.connection_reconnecting_to)

        is SessionState.ConnectionLost -> countDown(state)

        SessionState.Connected, is SessionState.Disconnected -> {
            binding.root.isVisible = false
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showProgress(@StringRes text: Int) {
        // host is null when there is no session or the session has no target server.
        val host = sessions.session.value?.targetServer?.host
        showPhase(activity.getString(text, host) + if (settings.isTorEnabled) " (Tor)" else "")
    }

    /**
     * Counts down to the deadline kept in the [ReconnectCountdown] ViewModel.
     */
    @SuppressLint("SetTextI18n")
    private suspend fun countDown(state: SessionState.ConnectionLost) {
        showPhase(activity.getString(R.string.connection_lost))
        val countdownText = binding.connectionBannerCountdown
        val deadline = countdown.deadline(state, SystemClock.elapsedRealtime())

        while (true) {
            // Example: with 2,500 ms left, seconds is 3 and the wait is 500 ms; next pass, 2,000
            // ms left gives 2 and a wait of 1,000 ms, and so on until left reaches zero.
            val left = deadline - SystemClock.elapsedRealtime()
            // Past the deadline the loop ends and the countdown line is hidden, even if the state
            // is still ConnectionLost.
            if (left <= 0) break
            // Rounded up, so a partial second left never shows as zero.
            val seconds = (left + SECOND_MS - 1) / SECOND_MS
            countdownText.text = activity.getString(R.string.connection_retrying_in, seconds)
            countdownText.isVisible = true
            // To the next full tick, so the digit changes on the beat.
            delay(left - (seconds - 1) * SECOND_MS)
        }
        countdownText.isVisible = false
    }

    @SuppressLint("SetTextI18n")
    private fun showPhase(text: String) {
        // The text is set only when it differs, so a repeated phase does not reassign the same
        // text.
        if (binding.connectionBannerText.text.toString() != text) {
            binding.connectionBannerText.text = text
        }
        binding.connectionBannerCountdown.isVisible = false
        binding.root.isVisible = true
    }

    private fun cancel() = when (sessions.currentState) {
        SessionState.Connecting -> sessions.disconnect()
        // Either one of them stops the retries.
        is SessionState.Reconnecting, is SessionState.ConnectionLost -> sessions.cancelReconnect()
        // Once connected or ended there is nothing to cancel, and the banner is hidden in those
        // states anyway.
        SessionState.Connected, is SessionState.Disconnected -> Unit
    }
}
