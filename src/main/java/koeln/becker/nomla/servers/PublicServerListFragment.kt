/*
 * Shows the fetched public servers in a grid, narrowed and sorted by the view model's filter, with
 * each one's ping. The search box, sort buttons and country chips each write into model.filter.
 * Two collectors react: one watches the fetch result alone to toggle progress and error and
 * rebuild the chips; the other combines result, filter and pings to choose the rows. The latest
 * ping map is kept in a field that bind reads, and it is assigned before rows.items triggers the
 * rebind. A tap raises a connect request in the activity-shared ConnectRequests, and the popup
 * opens the edit dialog for a new favourite.
 */
package koeln.becker.nomla.servers

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.core.view.MenuProvider
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.databinding.FragmentPublicServerListBinding
import koeln.becker.nomla.databinding.PublicServerCountryChipBinding
import koeln.becker.nomla.databinding.ServerListRowBinding
import koeln.becker.nomla.db.PublicServer
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.ui.ConnectRequests
import koeln.becker.nomla.ui.ServerRequest
import koeln.becker.nomla.util.appViewModels
import koeln.becker.nomla.util.whileViewStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

/**
 * The public servers, with their pings: narrowed by a search text and a country chip and sorted by
 * users or ping ([PublicServerFilter]); a tap connects, the ⋮ menu adds one to the favourites, the
 * search action hides or shows these controls. While Tor is on the list is not fetched.
 */
class PublicServerListFragment : Fragment(R.layout.fragment_public_server_list) {
    private val model by appViewModels { PublicServersViewModel.create(it) }
    private val requests: ConnectRequests by activityViewModels()
    private val rows = ServerRowAdapter(::bind)
    /**
     * The ping map of the last combined emission; bind reads it, so it must be current before the
     * rows are rebound.
     */
    private var pings: Map<ServerAddress, ServerPing?> = emptyMap()
    /**
     * Lazy because requireActivity fails before the fragment is attached; the returned function
     * reads the Tor setting on each call, so every bind sees its current value.
     */
    private val pingsAllowed by lazy { requireActivity().application.pingsAllowed() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentPublicServerListBinding.bind(view)
        // Read once per view. With Tor on, nothing is fetched and the result stays null, so the
        // progress is hidden as well.
        val tor = Settings.getInstance(requireContext()).isTorEnabled
        binding.serverListTorNotice.isVisible = tor
        binding.serverListGrid.layoutManager = serverGrid(requireContext())
        binding.serverListGrid.adapter = rows
        // Each text change replaces only the query; copy keeps the sort and the countries.
        binding.serverSearch.doAfterTextChanged { text -> model.filter.update { it.copy(query = text.toString()) } }
        // Restores the checked sort button from the filter before the listener is added, so this
        // check writes nothing back.
        binding.serverSort.check(if (model.filter.value.sort == PublicServerSort.PING) R.id.server_sort_ping else R.id.server_sort_users)
        // Only the newly checked button updates the sort; the uncheck event of the other button is
        // ignored.
        binding.serverSort.addOnButtonCheckedListener { _, id, checked ->
            if (checked) model.filter.update { it.copy(sort = if (id == R.id.server_sort_ping) PublicServerSort.PING else PublicServerSort.USERS) }
        }
        // No checked id, or the all chip whose tag is null, both give a null country and so an
        // empty set.
        binding.serverCountryChips.setOnCheckedStateChangeListener { group, ids ->
            // The "all" chip carries no country.
            val country = ids.firstOrNull()?.let { group.findViewById<Chip>(it).tag as String? }
            model.filter.update { it.copy(countries = setOfNotNull(country)) }
        }
        // load resets the result to null first, which shows the progress again until the fetch
        // ends.
        binding.serverListRetry.setOnClickListener { model.load() }
        // Tied to the view's lifecycle, so the menu item goes away with the view.
        requireActivity().addMenuProvider(ControlsToggle(binding.serverListControls), viewLifecycleOwner)

        whileViewStarted {
            model.servers.collect { result ->
                binding.serverProgress.isVisible = result == null && !tor
                binding.serverListError.isVisible = result?.isFailure == true
                // On null or a failure the list is empty, so only the all chip is built.
                showCountries(binding.serverCountryChips, result?.getOrNull().orEmpty())
            }
        }
        whileViewStarted {
            // Emits whenever any of the three changes; the selection is null while nothing is
            // fetched or the fetch failed.
            combine(model.servers, model.filter, model.pings.pings) { result, filter, pings ->
                this@PublicServerListFragment.pings = pings
                result?.getOrNull()?.let { filter.select(it, pings) }
            }.collect { shown ->
                rows.items = shown.orEmpty()
                // The empty notice needs a selected list that is empty, not a null one, so it
                // stays hidden while loading.
                binding.serverListEmpty.isVisible = shown?.isEmpty() == true
                binding.serverListCount.isVisible = shown != null
                // Uses the count after the assignment, e.g. 3 rows give quantity 3 and argument 3.
                binding.serverListCount.text = resources.getQuantityString(R.plurals.public_server_count, rows.itemCount, rows.itemCount)
            }
        }
    }

    /** One chip for all countries and one for each country of [servers]; the filter's country stays checked. */
    private fun showCountries(chips: ChipGroup, servers: List<PublicServer>) {
        // Remembered before the chips are removed; null means the all chip.
        val checked = model.filter.value.countries.firstOrNull()
        chips.removeAllViews()
        // The leading null becomes the all chip; empty countries are dropped, duplicates merged
        // and the rest sorted, e.g. DE, blank, AT, DE gives all, AT, DE.
        for (country in listOf(null) + servers.map { it.country }.filter { it.isNotEmpty() }.distinct().sorted()) {
            val chip = PublicServerCountryChipBinding.inflate(layoutInflater, chips, false).root
            // A fresh id per chip lets the group listener find the chip by the id it reports.
            chip.id = View.generateViewId()
            chip.tag = country
            chip.text = country ?: getString(R.string.public_server_country_all)
            chips.addView(chip)
            // If the filter's country is not among the fetched ones, no chip ends up checked.
            if (country == checked) chip.isChecked = true
        }
    }

    private fun bind(row: ServerListRowBinding, server: PublicServer) {
        row.serverRowName.text = server.name
        row.serverRowAddress.text = "${server.ip}:${server.port}"
        row.serverRowUserLine.isVisible = false
        row.serverRowLocation.text = server.country
        // Uses the field set by the combined collector, not a map passed per row.
        row.showPing(server.address, pings, pingsAllowed())
        row.serverCard.setOnClickListener { requests.request(ServerRequest.Public(server)) }
        row.serverRowMore.setOnClickListener { more ->
            PopupMenu(requireContext(), more).apply {
                inflate(R.menu.popup_public_server)
                setOnMenuItemClickListener {
                    // Id -1 makes the dialog add rather than update; the username is the default
                    // one and there is no password.
                    val favourite = Server(-1, server.name, server.ip, server.port, Settings.getInstance(requireContext()).defaultUsername, null)
                    ServerEditDialogFragment.newInstance(favourite).show(childFragmentManager, ServerEditDialogFragment.TAG)
                    true
                }
            }.show()
        }
    }

    /** The search action: hides or shows the search, sort and country controls. */
    private class ControlsToggle(private val controls: View) : MenuProvider {
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) = menuInflater.inflate(R.menu.fragment_public_server_list, menu)

        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            // Returning false for other items leaves them to other menu providers.
            if (menuItem.itemId != R.id.menu_search) return false
            controls.isVisible = !controls.isVisible
            return true
        }
    }
}
