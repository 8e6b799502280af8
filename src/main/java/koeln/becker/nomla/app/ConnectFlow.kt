package koeln.becker.nomla.app

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.chat.NoticeFormatter
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.net.TOR_PROXY_HOST
import koeln.becker.nomla.mumble.net.TOR_PROXY_PORT
import koeln.becker.nomla.mumble.session.DisconnectReason
import koeln.becker.nomla.mumble.session.RejectType
import koeln.becker.nomla.mumble.session.SessionState
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.ui.AppMessages
import koeln.becker.nomla.ui.ConnectRequests
import koeln.becker.nomla.ui.MessageDialogFragment
import koeln.becker.nomla.ui.ServerRequest
import koeln.becker.nomla.util.Orbot
import koeln.becker.nomla.util.isPortOpen
import koeln.becker.nomla.util.whileStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

/** How long a connect attempt waits on the Tor proxy probe. */
private const val TOR_PROBE_TIMEOUT_MS = 2_000

/**
 * The guided connect, a fragment without a view in the [MainActivity]: it connects the servers the
 * screens ask for through [ConnectRequests], with Tor only once Orbot's proxy answers, and answers a
 * connect that ends with a reason: trust the server's certificate, enter the password or the name
 * again, or read why. [SessionManager.errorShown] is set while one of its dialogs shows.
 */
class ConnectFlow : Fragment() {
    private val requests: ConnectRequests by activityViewModels()
    private val sessions get() = SessionManager.get(requireContext())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childFragmentManager.registerFragmentLifecycleCallbacks(DialogsShown(), false)
        whileStarted { requests.requested.collect(::connect) }
        whileStarted {
            // The state a session has when this starts is left out: an end nobody here saw is the
            // service's to report.
            sessions.session.collectLatest { session ->
                session?.state?.drop(1)?.collect { state ->
                    val reason = (state as? SessionState.Disconnected)?.reason
                    if (reason != null) ended(session.targetServer!!, reason)
                }
            }
        }
    }

    private suspend fun connect(request: ServerRequest) {
        val context = requireContext()
        val settings = Settings.getInstance(context)
        val server = when (request) {
            is ServerRequest.Favourite -> request.server
            is ServerRequest.Public -> with(request.server) { Server(-1, name, ip, port, settings.defaultUsername, null) }
        }
        if (settings.isTorEnabled) {
            if (!Orbot.isInstalled(context)) return AppMessages.post(context, R.string.orbot_not_installed)
            if (!isPortOpen(TOR_PROXY_HOST, TOR_PROXY_PORT, TOR_PROBE_TIMEOUT_MS)) {
                return AppMessages.post(context, R.string.orbot_tor_failed)
            }
        }
        startServerConnect(context, server)
    }

    private fun ended(server: Server, reason: DisconnectReason) {
        val dialog: DialogFragment = when {
            reason is DisconnectReason.TlsUntrusted -> TrustDialogFragment.newInstance(server, reason.chain.first(), false)
            reason is DisconnectReason.TlsCertificateChanged -> TrustDialogFragment.newInstance(server, reason.chain.first(), true)
            reason is DisconnectReason.Rejected && reason.type in PASSWORD_REJECTS ->
                reentry(server, reason, ReentryDialogFragment.Input.PASSWORD, R.string.failure_wrong_password_title)
            reason is DisconnectReason.Rejected && reason.type == RejectType.INVALID_USERNAME ->
                reentry(server, reason, ReentryDialogFragment.Input.USERNAME, R.string.failure_invalid_name_title)
            reason is DisconnectReason.Rejected && reason.type == RejectType.USERNAME_IN_USE ->
                reentry(server, reason, ReentryDialogFragment.Input.USERNAME, R.string.failure_name_taken_title)
            else -> MessageDialogFragment.newInstance(null, NoticeFormatter(requireContext()).disconnectReason(reason))
        }
        dialog.show(childFragmentManager, DIALOG_TAG)
    }

    private fun reentry(server: Server, reason: DisconnectReason, input: ReentryDialogFragment.Input, title: Int) =
        ReentryDialogFragment.newInstance(server, input, title, NoticeFormatter(requireContext()).disconnectReason(reason))

    /** The dialogs are the only children, so one started means an error shows. */
    private inner class DialogsShown : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
            sessions.errorShown.value = true
        }

        override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
            sessions.errorShown.value = false
        }
    }

    companion object {
        const val TAG = "connect_flow"
        private const val DIALOG_TAG = "connect_dialog"
        private val PASSWORD_REJECTS = setOf(RejectType.WRONG_USER_PASSWORD, RejectType.WRONG_SERVER_PASSWORD)
    }
}
