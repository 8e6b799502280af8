package koeln.becker.nomla.servers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import koeln.becker.nomla.R
import koeln.becker.nomla.databinding.FragmentServerInfoBinding
import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.mumble.util.MumbleVersion
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.util.whileViewStarted
import kotlinx.coroutines.delay

/** How often the round trips and the bandwidth are read again while shown. */
private const val REFRESH_MILLIS = 1_000L

private const val BITS_PER_KBIT = 1_000

/** The voice codec; the app speaks no other. */
private const val OPUS = "Opus"

/**
 * The information on the connected server, opened from the drawer: its address, the protocol
 * version, its release and system, the round trips over TCP and UDP, the bandwidth it allows and
 * the one our voice takes, and whether it speaks Opus. What is not known shows as unavailable.
 */
class ServerInfoFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentServerInfoBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentServerInfoBinding.bind(view)
        val sessions = SessionManager.get(requireContext())
        whileViewStarted {
            while (true) {
                show(binding, sessions.connected)
                delay(REFRESH_MILLIS)
            }
        }
    }

    private fun show(binding: FragmentServerInfoBinding, session: Session?) {
        val info = session?.serverInfo
        val latency = session?.latency
        binding.serverInfoHost.text = getString(R.string.server_info_host, known(session?.targetServer?.let { "${it.host}:${it.port}" }))
        binding.serverInfoProtocol.text = getString(R.string.server_info_protocol, known(info?.versionV2?.let(MumbleVersion::name)))
        binding.serverInfoOsVersion.text = getString(R.string.server_info_version, known(info?.let { "${it.release} (${it.os} ${it.osVersion})" }))
        binding.serverInfoTcpLatency.text =
            getString(R.string.server_info_latency, getString(R.string.tcp_encryption_mode), known(latency?.tcpMs?.let(::milliseconds)))
        binding.serverInfoUdpLatency.text =
            getString(R.string.server_info_latency, getString(R.string.udp_encryption_mode), known(latency?.udpMs?.let(::milliseconds)))
        binding.serverInfoMaxBandwidth.text = getString(R.string.server_info_max_bandwidth, known(info?.maxBandwidth?.let(::kilobits)))
        binding.serverInfoCurrentBandwidth.text =
            getString(R.string.server_info_current_bandwidth, known(session?.audio?.currentBandwidth?.let(::kilobits)))
        binding.serverInfoCodec.text = getString(R.string.server_info_codec, known(info?.takeIf { it.opus }?.let { OPUS }))
    }

    private fun known(value: String?): String = value ?: getString(R.string.user_info_unavailable)

    private fun milliseconds(ms: Float): String = getString(R.string.unitMilliseconds, "%.1f".format(ms))

    private fun kilobits(bitsPerSecond: Int): String = getString(R.string.unitKilobitsPerSecond, (bitsPerSecond / BITS_PER_KBIT).toString())
}
