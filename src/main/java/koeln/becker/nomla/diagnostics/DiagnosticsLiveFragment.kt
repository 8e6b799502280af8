/*
 * Shows live send diagnostics in one of two layouts, a console (stage strips, gate history and
 * blocks) or an expandable list, chosen by a toggle whose choice is saved in settings. Snapshots
 * from the view model are collected through repeatWhile at the RESUMED state and stored on a
 * per-view holder, and each one triggers render(). render() builds blocks from the snapshot, a
 * device state reused for up to one second, and user names from the connected session. The holder
 * is cleared when the view is destroyed, so later calls to render or openInList return early.
 */
package koeln.becker.nomla.diagnostics

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButtonToggleGroup
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.mumble.diagnostics.DiagnosticsSnapshot
import koeln.becker.nomla.mumble.diagnostics.RouteInfo
import koeln.becker.nomla.mumble.diagnostics.SendStage
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.util.appViewModels
import koeln.becker.nomla.util.repeatWhile

class DiagnosticsLiveFragment : Fragment() {

  private val viewModel: DiagnosticsViewModel by appViewModels {
    DiagnosticsViewModel(SessionManager.get(requireActivity().application))
  }

  private val settings: Settings
    get() = Settings.getInstance(requireContext())

  /**
   * Null before onViewCreated and after onDestroyView, which is why every use checks it first.
   */
  private var views: Views? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View = inflater.inflate(R.layout.fragment_diagnostics_live, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val metrics = LiveMetrics(requireContext())
    val views = Views(view, metrics)
    this.views = views

    views.list.layoutManager = LinearLayoutManager(views.list.context)
    views.list.adapter = views.listAdapter
    views.list.itemAnimator = null
    views.list.setHasFixedSize(true)

    val consoleBlocks: RecyclerView = view.findViewById(R.id.live_console_blocks)
    consoleBlocks.layoutManager = LinearLayoutManager(consoleBlocks.context)
    consoleBlocks.adapter = views.consoleBlocks
    consoleBlocks.itemAnimator = null
    // The saved choice is restored before the listener is added, so this check neither writes
    // settings nor renders; the render() call below draws the first frame.
    views.toggle.check(buttonOf(settings.debugLiveView))
    views.toggle.addOnButtonCheckedListener { _, id, checked ->
      if (checked) {
        settings.debugLiveView = if (id == R.id.live_view_list) LiveView.LIST else LiveView.CONSOLE
        render()
      }
    }
    views.strips.setOnStageClick(::openInList)
    // Draws at once so the empty state shows before any snapshot arrives.
    render()

    viewLifecycleOwner.repeatWhile(Lifecycle.State.RESUMED) {
      viewModel.live.collect { snapshot ->
        this@DiagnosticsLiveFragment.views?.last = snapshot
        render()
      }
    }
  }

  override fun onDestroyView() {
    views = null
    super.onDestroyView()
  }

  private fun buttonOf(view: LiveView): Int =
    when (view) {
      LiveView.CONSOLE -> R.id.live_view_console
      LiveView.LIST -> R.id.live_view_list
    }

  /** Switches to the list view with the given stage expanded and scrolled to the top. */
  internal fun openInList(stage: SendStage) {
    val views = this.views ?: return
    // If the list button was not already checked, this fires the listener above, which saves LIST
    // and renders before the stage is expanded.
    views.toggle.check(R.id.live_view_list)
    // expand returns the stage's adapter position, and an offset of 0 puts that row at the top.
    val position = views.listAdapter.expand(stage)
    (views.list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
  }

  internal fun render() {
    val views = this.views ?: return
    val snapshot = views.last
    // The toggle's checked button decides the layout here, not the saved setting.
    val list = views.toggle.checkedButtonId == R.id.live_view_list

    views.empty.visibility = if (snapshot == null) View.VISIBLE else View.GONE
    views.console.visibility = if (snapshot != null && !list) View.VISIBLE else View.GONE
    views.list.visibility = if (snapshot != null && list) View.VISIBLE else View.GONE
    if (snapshot == null) return

    val blocks = views.metrics.blocks(snapshot, deviceState(views), ::nameOf)
    // Only the visible layout receives data; the hidden one is refreshed when the toggle listener
    // renders after a switch.
    if (list) {
      views.listAdapter.submit(snapshot, blocks)
    } else {
      views.strips.show(snapshot.stages)
      views.gate.show(snapshot.gateHistory)
      views.consoleBlocks.submit(snapshot, blocks)
    }
  }

  private fun deviceState(views: Views): DeviceState {
    val now = SystemClock.uptimeMillis()
    // Example: a state read at 5000 ms is reused through 5999 ms and read again at 6000 ms; while
    // device is null, nothing is cached and each call reads afresh.
    val cached = views.device?.takeIf { now - views.deviceReadAtMs < DEVICE_REFRESH_MS }
    if (cached != null) return cached

    val device = SessionManager.get(requireContext()).connected?.audio?.activeDevice
    val routes = RouteInfo.current(requireContext(), device)
    return DeviceState(device, routes).also {
      views.device = it
      views.deviceReadAtMs = now
    }
  }

  /** Name of the user with the given session in the connected server's model, or null. */
  internal fun nameOf(session: Int): String? =
    SessionManager.get(requireContext()).connected?.model?.value?.user(session)?.name

  /**
   * Keeps the looked-up views together with the latest snapshot and the device cache, so all of
   * them are dropped together in onDestroyView.
   */
  private class Views(root: View, val metrics: LiveMetrics) {
    var last: DiagnosticsSnapshot? = null
    var device: DeviceState? = null
    var deviceReadAtMs: Long = 0L

    val toggle: MaterialButtonToggleGroup = root.findViewById(R.id.live_view_toggle)
    val empty: View = root.findViewById(R.id.live_empty)
    val console: View = root.findViewById(R.id.live_console)
    val strips: StageStripsView = root.findViewById(R.id.live_strips)
    val gate: GateHistoryView = root.findViewById(R.id.live_gate_history)
    val list: RecyclerView = root.findViewById(R.id.live_list)
    val listAdapter: StageListAdapter = StageListAdapter(metrics)
    /**
     * The console's block list uses its own adapter instance, so its state stays apart from the
     * list layout's adapter.
     */
    val consoleBlocks: StageListAdapter = StageListAdapter(metrics, false)
  }

  private companion object {
    /** How long a read audio device state is reused before it is read again. */
    const val DEVICE_REFRESH_MS = 1_000L
  }
}
