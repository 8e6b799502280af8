package koeln.becker.nomla.servers

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import koeln.becker.nomla.R
import koeln.becker.nomla.databinding.ServerListRowBinding

/** The narrowest a server card gets before the grid takes a column less. */
private const val MIN_CARD_WIDTH_DP = 300

/** The rows of a server list in the layout server_list_row, each bound by [bind]. */
class ServerRowAdapter<T>(private val bind: (ServerListRowBinding, T) -> Unit) : RecyclerView.Adapter<ServerRowAdapter.Holder>() {
    var items: List<T> = emptyList()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class Holder(val binding: ServerListRowBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ServerListRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = bind(holder.binding, items[position])
}

/** The grid of server cards: as many columns as fit the screen's width. */
fun serverGrid(context: Context): GridLayoutManager =
    GridLayoutManager(context, (context.resources.configuration.screenWidthDp / MIN_CARD_WIDTH_DP).coerceAtLeast(1))

/**
 * Shows what the server at [address] answered to its ping: its users, latency and version, offline
 * when it did not answer, and the progress while the answer is awaited; nothing when [pings] are
 * not sent.
 */
fun ServerListRowBinding.showPing(address: ServerAddress, pings: Map<ServerAddress, ServerPing?>, sent: Boolean) {
    val ping = pings[address]
    serverRowPingProgress.isVisible = sent && address !in pings
    serverRowUsercount.text = ping?.let { "${it.users}/${it.maxUsers}" }.orEmpty()
    serverRowLatency.text = when {
        ping != null -> root.context.getString(R.string.unitMilliseconds, ping.latencyMs)
        address in pings -> root.context.getString(R.string.offline)
        else -> ""
    }
    serverRowVersionStatus.text = ping?.version.orEmpty()
}
