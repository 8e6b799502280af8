/*
 * Maps each ConnectionWarning to the string resource the user sees. The when is an exhaustive
 * expression with no else branch, so a new enum constant stops compilation until it gets a row
 * here.
 */
package koeln.becker.nomla.mumble.session

import androidx.annotation.StringRes
import koeln.becker.nomla.mumble.R
import koeln.becker.nomla.mumble.net.ConnectionWarning

/** The text shown to the user for this warning. */
@get:StringRes
internal val ConnectionWarning.messageRes: Int
    get() = when (this) {
        ConnectionWarning.UDP_UNAVAILABLE -> R.string.udp_warning_unavailable
        ConnectionWarning.UDP_SEND_FAILED -> R.string.udp_warning_send_failed
        ConnectionWarning.UDP_RECEIVE_FAILED -> R.string.udp_warning_receive_failed
        ConnectionWarning.UDP_PING_TIMEOUT -> R.string.udp_warning_ping_timeout
        ConnectionWarning.UDP_RESTORED -> R.string.udp_warning_restored
        ConnectionWarning.UDP_THREAD_FAILED -> R.string.udp_warning_thread_failed
        // The only warning not about UDP, so it uses a codec string.
        ConnectionWarning.NO_OPUS -> R.string.codec_warning_no_opus
    }
