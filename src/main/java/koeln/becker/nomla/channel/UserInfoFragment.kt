/*
 * Opens a dialog that shows a loading text until the first UserStats arrives, then replaces the
 * whole text with one formatted line per statistic on each new emission. The statistics come from
 * the parent fragment's ChannelTreeViewModel, which asks the server again every few seconds while
 * collected, and collection is bound to whileStarted. Bandwidth arrives in bytes per second and is
 * divided by 125, so 16000 shows as 128 kbit/s.
 */
package koeln.becker.nomla.channel

import android.app.Dialog
import android.os.Bundle
import android.text.format.DateUtils
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import koeln.becker.nomla.R
import koeln.becker.nomla.databinding.DialogUserInfoBinding
import koeln.becker.nomla.mumble.model.UserStats
import koeln.becker.nomla.util.whileStarted

/** Bytes per second in one kbit/s. */
private const val BYTES_PER_KBIT = 125f

/**
 * The information on one user, a child of [ChannelListFragment]: the statistics the server sends,
 * asked for again while the dialog is shown.
 */
class UserInfoFragment : DialogFragment() {

    /**
     * Scoped to the parent fragment; the dialog must be shown as that fragment's child or this
     * lookup throws.
     */
    private val viewModel by viewModels<ChannelTreeViewModel>({ requireParentFragment() })

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = DialogUserInfoBinding.inflate(layoutInflater)
        content.userInfoText.setText(R.string.user_info_loading)
        val session = requireArguments().getInt(ARG_SESSION)
        // Without a connected session userStats emits nothing, so the loading text stays.
        whileStarted { viewModel.userStats(session).collect { content.userInfoText.text = text(it) } }
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.user_menu_information)
            .setView(content.root)
            .setPositiveButton(R.string.close, null)
            .create()
    }

    /** One line for each statistic; one the server did not send shows as unavailable. */
    private fun text(stats: UserStats): String = listOf(
        line(R.string.user_info_version, stats.version?.let { version ->
            stats.release?.let { getString(R.string.user_info_version_release, version, it) } ?: version
        }),
        line(R.string.user_info_os, stats.os),
        line(R.string.user_info_address, stats.address),
        line(R.string.user_info_tcp_ping, stats.tcpPing?.let { getString(R.string.user_info_ping_value, it.average, it.variance) }),
        line(R.string.user_info_udp_ping, stats.udpPing?.let { getString(R.string.user_info_ping_value, it.average, it.variance) }),
        line(R.string.user_info_from_client, stats.fromClient?.let(::packets)),
        line(R.string.user_info_from_server, stats.fromServer?.let(::packets)),
        line(R.string.user_info_bandwidth, stats.bandwidth?.let { getString(R.string.user_info_bandwidth_value, it / BYTES_PER_KBIT) }),
        line(R.string.user_info_online, stats.onlineSeconds?.let { DateUtils.formatElapsedTime(it.toLong()) }),
        line(R.string.user_info_idle, stats.idleSeconds?.let { DateUtils.formatElapsedTime(it.toLong()) }),
        line(R.string.user_info_certificate, stats.strongCertificate?.let {
            // A missing certificate flag is null and shows as unavailable, not as weak.
            getString(if (it) R.string.user_info_certificate_strong else R.string.user_info_certificate_weak)
        }),
    ).joinToString("\n")

    /**
     * Every statistic uses one template of label and value; a null value becomes the unavailable
     * text.
     */
    private fun line(@StringRes label: Int, value: String?): String =
        getString(R.string.user_info_line, getString(label), value ?: getString(R.string.user_info_unavailable))

    /**
     * The four counts are filled into the template in the order good, late, lost, resync.
     */
    private fun packets(packets: UserStats.Packets): String =
        getString(R.string.user_info_packets_value, packets.good, packets.late, packets.lost, packets.resync)

    companion object {
        private const val ARG_SESSION = "session"

        fun newInstance(session: Int): UserInfoFragment =
            UserInfoFragment().apply { arguments = bundleOf(ARG_SESSION to session) }
    }
}
