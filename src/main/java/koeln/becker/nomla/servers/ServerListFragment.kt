/*
 * Lists the stored favourite servers in a grid and pings them. Each list from the view model fills
 * the rows and starts a ping round for its addresses; a second collector stores each ping map in a
 * field and rebinds every row, as bind reads that field. Additions and edits from the child
 * dialog, and a finished quick start, all end in model.reload(). Quick start first generates and
 * stores a certificate, then joins under the chosen nickname.
 */
package koeln.becker.nomla.servers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import java.time.LocalDate
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.app.MainActivity
import koeln.becker.nomla.app.QuickStart
import koeln.becker.nomla.app.QuickStartNameFragment
import koeln.becker.nomla.app.QuickStartServer
import koeln.becker.nomla.databinding.FragmentServerListBinding
import koeln.becker.nomla.databinding.ServerListRowBinding
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.net.NomlaCertificateGenerator
import koeln.becker.nomla.ui.ConnectRequests
import koeln.becker.nomla.ui.ServerRequest
import koeln.becker.nomla.ui.showSnackbar
import koeln.becker.nomla.util.appViewModels
import koeln.becker.nomla.util.whileViewStarted
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The favourite servers with their pings: a tap connects, the ⋮ menu edits, deletes or shares one,
 * and the add button opens the [ServerEditDialogFragment]. Without favourites it offers to add one,
 * to browse the public servers or the quick start.
 */
class ServerListFragment : Fragment(R.layout.fragment_server_list) {
    private val model by appViewModels { FavouriteServersViewModel.create(it) }
    private val requests: ConnectRequests by activityViewModels()
    private val rows = ServerRowAdapter(::bind)
    /**
     * The latest ping map; bind reads it, so it is set before the rows are rebound.
     */
    private var pings: Map<ServerAddress, ServerPing?> = emptyMap()
    /**
     * Lazy because requireActivity fails before attachment; the function checks the Tor setting on
     * every bind.
     */
    private val pingsAllowed by lazy { requireActivity().application.pingsAllowed() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentServerListBinding.bind(view)
        binding.serverListGrid.layoutManager = serverGrid(requireContext())
        binding.serverListGrid.adapter = rows
        // A null server opens the dialog in add mode.
        binding.serverListAdd.setOnClickListener { edit(null) }
        binding.serverListEmptyAdd.setOnClickListener { edit(null) }
        binding.serverListEmptyBrowse.setOnClickListener { (requireActivity() as MainActivity).show(MainActivity.PUBLIC_SERVERS) }
        binding.serverListEmptyQuickStart.setOnClickListener {
            QuickStartNameFragment().show(childFragmentManager, QuickStartNameFragment.TAG)
        }
        binding.serverListEmptyQuickStartHint.text = QuickStartServer.hint(requireContext())
        // The dialog posts this result right after queuing its write; the reload then lists the
        // added or edited server.
        childFragmentManager.setFragmentResultListener(ServerEditDialogFragment.REQUEST_KEY, viewLifecycleOwner) { _, _ ->
            model.reload()
        }
        childFragmentManager.setFragmentResultListener(QuickStartNameFragment.REQUEST_KEY, viewLifecycleOwner) { _, result ->
            quickStart(QuickStartNameFragment.nickname(result))
        }

        // Reloads on every view creation, so returning to the list shows current favourites.
        model.reload()
        whileViewStarted {
            // filterNotNull skips the not-yet-loaded state, so the empty notice does not flash
            // before the first load.
            model.servers.filterNotNull().collect { servers ->
                binding.serverListGridEmpty.isVisible = servers.isEmpty()
                binding.serverListAdd.isVisible = servers.isNotEmpty()
                rows.items = servers
                // Each new list restarts the pings, dropping the answers for the list before.
                model.pings.ping(servers.map { ServerAddress(it.host, it.port) })
            }
        }
        whileViewStarted {
            model.pings.pings.collect {
                pings = it
                // Rebinds every row in place so each reads the new map without the items being
                // replaced.
                rows.notifyItemRangeChanged(0, rows.itemCount)
            }
        }
    }

    private fun bind(row: ServerListRowBinding, server: Server) {
        // A blank name falls back to the host, here and in the delete and share texts.
        row.serverRowName.text = server.name.ifBlank { server.host }
        row.serverRowAddress.text = "${server.host}:${server.port}"
        row.serverRowUser.text = server.username
        // Favourites carry no country, so the location line stays hidden.
        row.serverRowLocationLine.isVisible = false
        row.showPing(ServerAddress(server.host, server.port), pings, pingsAllowed())
        row.serverCard.setOnClickListener { requests.request(ServerRequest.Favourite(server)) }
        row.serverRowMore.setOnClickListener { more ->
            PopupMenu(requireContext(), more).apply {
                inflate(R.menu.popup_favourite_server)
                setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.menu_server_edit -> edit(server)
                        R.id.menu_server_delete -> delete(server)
                        R.id.menu_server_share -> share(server)
                    }
                    // The click counts as handled for any item.
                    true
                }
            }.show()
        }
    }

    private fun edit(server: Server?) = ServerEditDialogFragment.newInstance(server).show(childFragmentManager, ServerEditDialogFragment.TAG)

    private fun delete(server: Server) {
        // Deletion happens only after the user confirms.
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(getString(R.string.confirm_delete_server, server.name.ifBlank { server.host }))
            .setPositiveButton(R.string.delete) { _, _ -> model.delete(server) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun share(server: Server) {
        val text = getString(R.string.shareMessage, server.name.ifBlank { server.host }, "mumble://${server.host}:${server.port}/")
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
    }

    /** The quick start under [nickname]: a certificate first, then the favourite, which is connected. */
    private fun quickStart(nickname: String) {
        // The lambdas below capture the application context rather than the fragment's.
        val context = requireContext().applicationContext
        // Gets the certificate step as a lambda and, last, a callback that requests a connect to
        // the favourite it is given.
        val quickStart = QuickStart(
            Settings.getInstance(context),
            NomlaRepository.get(context),
            QuickStartServer.label(context),
            { generateCertificate(context) },
        ) { server -> requests.request(ServerRequest.Favourite(server)) }
        // Runs in the view's scope, so it is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed preparation stops here with a snackbar; otherwise the join is followed by a
            // reload to list the new favourite.
            if (quickStart.prepare()) {
                quickStart.join(nickname)
                model.reload()
            } else {
                showSnackbar(R.string.generateCertFailure)
            }
        }
    }

    /** Makes a client certificate, stores it and logs in with it from now on; false when it could not be made. */
    private suspend fun generateCertificate(context: Context): Boolean = try {
        // Generation runs on the work dispatcher, off the main thread, writing into an in-memory
        // stream.
        val data = withContext(AppContainer.of(context).parts.workDispatcher) {
            ByteArrayOutputStream().also { NomlaCertificateGenerator.generateCertificate(it) }.toByteArray()
        }
        // The app name followed by today's ISO date.
        val name = "${context.getString(R.string.app_name)} ${LocalDate.now()}"
        // The id the repository returns for the stored certificate becomes the one used from now
        // on.
        Settings.getInstance(context).certificateId = NomlaRepository.get(context).io { addCertificate(name, data) }.id
        true
    } catch (e: GeneralSecurityException) {
        false
    }
}
