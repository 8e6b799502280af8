package koeln.becker.nomla.diagnostics

import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.mumble.diagnostics.AbortReason
import koeln.becker.nomla.mumble.diagnostics.CapturedTrack
import koeln.becker.nomla.mumble.diagnostics.DiagnosticCapture
import koeln.becker.nomla.mumble.diagnostics.RecordingRefusal
import koeln.becker.nomla.mumble.diagnostics.RecordingStart
import koeln.becker.nomla.mumble.diagnostics.RecordingState
import koeln.becker.nomla.mumble.diagnostics.TrackPlayer
import koeln.becker.nomla.mumble.session.SessionState
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.util.activityAppViewModels
import koeln.becker.nomla.util.whileViewStarted
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlin.time.Duration.Companion.milliseconds

/**
 * Debug page for recording a diagnostic capture, then reviewing, rating and
 * sharing its tracks. Playback is toggled row by row; a drag on a row seeks.
 */
class DiagnosticsRecordFragment : Fragment() {
    /**
     * These getters call requireContext, so they are only usable while attached.
     */
    private val settings: Settings
        get() = Settings.getInstance(requireContext())

    private val parts: AppContainer.Parts
        get() = AppContainer.of(requireContext()).parts

    private val sessions: SessionManager
        get() = SessionManager.get(requireContext())

    private val review by viewModels<RecordReviewViewModel>()

    // Activity-scoped, so an export outlives this page when a side tab replaces it.
    internal val exports by activityAppViewModels {
        val app = requireActivity().application
        RecordExportViewModel(app, AppContainer.of(app).parts.ioDispatcher)
    }

    /**
     * Null between onDestroyView and the next onViewCreated.
     */
    private var views: Views? = null

    // The capture the page currently draws.
    private var shown: DiagnosticCapture? = null
    private var rowsJob: Job? = null

    // The page state last shown.
    private var page = PageState(connected = false, recording = RecordingState.Idle())

    // Message for why the last start attempt was refused, if it was.
    private var refusal: Int? = null

    private var playback: Playback? = null

    private class Views(
        root: View,
        val adapter: TrackListAdapter,
    ) {
        val duration: MaterialButtonToggleGroup = root.findViewById(R.id.record_duration)
        val start: MaterialButton = root.findViewById(R.id.record_start)
        val progressGroup: View = root.findViewById(R.id.record_progress_group)
        val progressText: TextView = root.findViewById(R.id.record_progress_text)
        val progress: LinearProgressIndicator = root.findViewById(R.id.record_progress)
        val status: TextView = root.findViewById(R.id.record_status)
        val empty: View = root.findViewById(R.id.record_empty)
        val tracks: RecyclerView = root.findViewById(R.id.record_tracks)
        val note: TextView = root.findViewById(R.id.record_note)
        val share: View = root.findViewById(R.id.record_share)
        val review: List<View> = listOf<View>(
            root.findViewById(R.id.record_playback_hint),
            tracks,
            root.findViewById(R.id.record_note_layout),
            root.findViewById(R.id.record_actions),
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_diagnostics_record, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = TrackListAdapter(
            onPlay = { track, at -> playback?.toggle(track, at) },
            onRate = { id, rating ->
                review.rate(id, rating)
                // The rating lives on the view model; push it back so the adapter shows it.
                views?.adapter?.setRatings(review.review.value.ratings)
            },
        )
        val views = Views(view, adapter)
        this.views = views

        views.tracks.layoutManager = LinearLayoutManager(requireContext())
        views.tracks.adapter = adapter
        // No item animations for the track rows.
        views.tracks.itemAnimator = null

        DURATIONS.forEach { (seconds, buttonId) ->
            view.findViewById<MaterialButton>(buttonId).text =
                getString(R.string.debug_record_seconds, seconds)
        }
        // On recreation, the restored toggle group keeps the user's choice.
        if (savedInstanceState == null) {
            views.duration.check(DURATIONS.getValue(DEFAULT_SECONDS))
        }
        views.start.setOnClickListener { onRecordTapped() }
        view.findViewById<View>(R.id.record_cancel).setOnClickListener {
            sessions.session.value?.diagnostics?.cancelRecording()
        }
        views.share.setOnClickListener { share() }
        view.findViewById<View>(R.id.record_discard).setOnClickListener { discard() }
        views.note.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Edits made while no capture is shown are not stored in the review.
                    if (shown != null) review.setNote(s?.toString().orEmpty())
                }

                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            },
        )

        playback = Playback(adapter)

        // The consent dialog's answer: start only if the user agreed.
        childFragmentManager.setFragmentResultListener(RecordingConsentDialog.REQUEST_KEY, viewLifecycleOwner) { _, result ->
            if (RecordingConsentDialog.start(result)) startRecording()
        }

        whileViewStarted {
            launch {
                exports.state.collect { showExport(it) }
            }
            pageStates().collectLatest { page ->
                show(page)
                // The progress bar follows the wall clock; collectLatest cancels
                // this loop when the page state changes.
                (page.recording as? RecordingState.Recording)?.let {
                    // This loop only ends when collectLatest cancels it.
                    while (true) {
                        delay(PROGRESS_TICK)
                        showProgress(it)
                    }
                }
            }
        }
    }

    /**
     * Playback never continues in the background.
     */
    override fun onPause() {
        playback?.stop()
        super.onPause()
    }

    override fun onDestroyView() {
        // Playback is stopped while the adapter still exists, before the views are dropped.
        playback?.stop()
        playback = null
        rowsJob?.cancel()
        shown = null
        views = null
        super.onDestroyView()
    }

    /** Follows the live session; with no session the page is disconnected and idle. */
    private fun pageStates(): Flow<PageState> =
        sessions.session.flatMapLatest { session ->
            if (session == null) {
                flowOf(PageState(connected = false, recording = RecordingState.Idle()))
            } else {
                combine(session.state, session.diagnostics.recording) { state, recording ->
                    PageState(connected = state == SessionState.Connected, recording = recording)
                }
            }
        }

    private fun show(page: PageState) {
        // A refusal explains an attempt, not the page: once the session moves on,
        // an old refusal must not linger over whatever it moved to.
        if (page.recording != this.page.recording) refusal = null
        this.page = page

        val views = views ?: return
        val capture = (page.recording as? RecordingState.Finished)?.capture
        val idle = page.recording !is RecordingState.Recording

        // Starting needs a connected session and no recording in progress.
        views.start.isEnabled = page.connected && idle
        views.duration.isEnabled = idle
        views.progressGroup.isVisible = !idle
        (page.recording as? RecordingState.Recording)?.let(::showProgress)

        // Precedence: a refusal, then the reason the last recording aborted, then a failed export.
        val status = refusal
            ?: (page.recording as? RecordingState.Idle)?.aborted?.let(::messageOf)
            ?: R.string.debug_record_failed.takeIf {
                // A failed export of the shown capture is reported too.
                exports.state.value == ExportState.Failed && capture != null
            }
        views.status.isVisible = status != null
        if (status != null) views.status.setText(status)

        // The empty hint appears only when disconnected with no capture to review.
        views.empty.isVisible = !page.connected && capture == null
        views.review.forEach { it.isVisible = capture != null }

        showCapture(views, capture)
    }

    private fun showProgress(recording: RecordingState.Recording) {
        val views = views ?: return
        val total = recording.seconds * MS_PER_SECOND
        val elapsed =
            (SystemClock.elapsedRealtime() - recording.startedElapsedMs).coerceIn(0, total)

        views.progress.max = total.toInt()
        views.progress.progress = elapsed.toInt()
        views.progressText.text =
            getString(R.string.debug_record_progress, (elapsed / MS_PER_SECOND).toInt(), recording.seconds)

        // The content description only changes every few seconds, so it is not
        // re-announced each second.
        val spoken = getString(
            R.string.debug_record_progress,
            (elapsed / MS_PER_SECOND).toInt() / DESCRIPTION_STEP_S * DESCRIPTION_STEP_S,
            recording.seconds,
        )
        if (views.progressText.contentDescription?.toString() != spoken) {
            views.progressText.contentDescription = spoken
        }
    }

    private fun showCapture(views: Views, capture: DiagnosticCapture?) {
        // Identity check: redrawing the same capture keeps its rows, playback and note untouched.
        if (capture === shown) return
        shown = capture
        playback?.stop()
        // A row build still running for the previous capture must not land on this one.
        rowsJob?.cancel()

        if (capture == null) {
            // Duration 1 rather than 0 keeps row positions from dividing by zero.
            views.adapter.submit(emptyList(), 1L, emptyMap())
            return
        }

        // When reviewing reports true for this capture's start time, any export left from before
        // is reset.
        if (review.reviewing(capture.startedAtEpochMs)) exports.reset()

        // Sync the note field with the review only when it differs.
        val note = review.review.value.note
        // setText moves the cursor and fires the note watcher, so it is skipped while the user's
        // text already matches.
        if (views.note.text.toString() != note) {
            views.note.setText(note)
        }

        // Launched in the view's scope, so the build is cancelled with the view.
        rowsJob = viewLifecycleOwner.lifecycleScope.launch {
            val rows = withContext(parts.workDispatcher) { TrackRows.build(capture) }
            views.adapter.submit(rows, capture.durationMs, review.review.value.ratings)
        }
    }

    private fun onRecordTapped() {
        if (settings.isRecordingNoticeHidden) {
            startRecording()
        } else if (childFragmentManager.findFragmentByTag(RecordingConsentDialog.TAG) == null) {
            RecordingConsentDialog().show(childFragmentManager, RecordingConsentDialog.TAG)
        }
    }

    /** Starts a recording of the checked duration. */
    private fun startRecording() {
        // With debug features off, a start, even one confirmed in the consent dialog, does
        // nothing.
        if (!settings.isDebugFeaturesEnabled) return

        // A track playing during the recording would end up in the capture.
        playback?.stop()

        // When no duration button is checked, the default is used.
        val seconds = DURATIONS.entries
            .firstOrNull { it.value == views?.duration?.checkedButtonId }?.key
            ?: DEFAULT_SECONDS

        // No connected session counts as a refusal.
        val start = sessions.connected?.diagnostics?.startRecording(seconds)
            ?: RecordingStart.Refused(RecordingRefusal.NOT_CONNECTED)
        // Refusals without a message, such as ALREADY_RECORDING, leave the status hidden.
        refusal = (start as? RecordingStart.Refused)?.reason?.let { messageOf(it) }
        // Same page, so only the status and controls are redrawn.
        show(page)
    }

    private fun share() {
        val capture = shown ?: return
        exports.export(capture, review.review.value)
    }

    /**
     * Reflects the export state: share is disabled while an export runs, and a
     * ready export opens the share sheet.
     */
    private fun showExport(state: ExportState) {
        val views = views
        if (views != null) views.share.isEnabled = state != ExportState.Running
        // A ready state without a URI opens nothing.
        val uri: Uri? = if (state is ExportState.Ready) exports.readyUri() else null
        if (uri != null) {
            startActivity(
                Intent.createChooser(DiagnosticShare.shareIntent(uri, getString(R.string.debug_record_share_subject)), null),
            )
            exports.shared()
        }
        // The status line depends on the export state, so it is redrawn here.
        show(page)
    }

    /** Drops the current capture, its shares and any export. */
    private fun discard() {
        // Shares are revoked and the export reset before the capture is discarded.
        DiagnosticShare.revokeAll()
        exports.reset()
        playback?.stop()
        sessions.session.value?.diagnostics?.discardRecording()

        // Clearing the shared files runs on the app scope, not the view's.
        val context = requireContext().applicationContext
        val container = AppContainer.of(context)
        // The app scope lets the clearing finish even if this view is destroyed first.
        container.scope.launch(container.parts.ioDispatcher) { DiagnosticShare.clear(context) }
    }

    /**
     * Plays one track at a time; a drag on a track seeks within it.
     */
    private inner class Playback(private val adapter: TrackListAdapter) {
        private val main = Handler(Looper.getMainLooper())

        private var player: TrackPlayer? = null

        // The stream the current player was built for.
        private var playerStream = 0
        private var playingId: String? = null
        private var durationMs = 1L

        // Positions arrive off the main thread; only the newest is kept and at
        // most one post is in flight at a time.
        private val positionMs = AtomicLong()
        private val positionPosted = AtomicBoolean()

        // Orders the callbacks of one play against the next: a callback from an
        // earlier play must not move or stop the current one.
        private var generation = 0

        // Holds the session's transmission while a track plays.
        private var hold: AutoCloseable? = null

        /** A non-null [at] is a drag: it always plays, there is nothing to toggle off. */
        fun toggle(track: CapturedTrack, at: Float?) {
            // A tap on the playing track stops it; a tap on any other track switches to it.
            if (at == null && track.id == playingId) {
                stop()
                return
            }
            val capture = shown ?: return

            // The playback stream depends on whether the session is connected.
            val streamId = if (page.connected) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC
            val player = player(streamId)

            // Each play gets its own generation number. Its callbacks compare against the current
            // one and are dropped once another play or a stop has moved it on.
            generation++
            val generation = generation
            // At least 1 ms, so the playhead division never divides by zero.
            durationMs = capture.durationMs.coerceAtLeast(1L)
            playingId = track.id
            adapter.setPlaying(track.id)
            adapter.setPlayhead(at ?: 0f)
            // The new hold is taken before the previous one is closed, so the transmission is
            // never released in the gap between one track and the next.
            hold.also { hold = sessions.session.value?.diagnostics?.holdTransmission() }?.close()

            player.play(
                track,
                fromMs = (durationMs * (at ?: 0f)).toLong(),
                onPosition = { position ->
                    post(generation, position)
                },
                onEnd = { main.post { if (generation == this.generation) stop() } },
            )
        }

        private fun player(streamId: Int): TrackPlayer {
            val existing = player
            // The player is reused only for the same stream; a stream change stops the old player
            // and builds a new one.
            if (existing != null && playerStream == streamId) return existing
            player?.stop()
            playerStream = streamId
            return TrackPlayer(parts.micPlayback, streamId).also { player = it }
        }

        private fun post(generation: Int, position: Long) {
            positionMs.set(position)
            // Only the caller that flips the flag posts. Later positions just overwrite positionMs
            // and are picked up by that same post.
            if (!positionPosted.compareAndSet(false, true)) return
            main.post {
                // The flag is cleared before the position is read, so a position arriving after
                // the read schedules a fresh post instead of being lost.
                positionPosted.set(false)
                // The playhead is a fraction of the capture, e.g. 2500 ms into a 10000 ms capture
                // gives 0.25.
                if (generation == this.generation) adapter.setPlayhead(positionMs.get().toFloat() / durationMs)
            }
        }

        fun stop() {
            // Bumping the generation here makes any position or finish callback still queued from
            // the stopped play do nothing.
            generation++
            player?.stop()
            hold?.close()
            hold = null
            playingId = null
            adapter.setPlaying(null)
            adapter.setPlayhead(null)
        }
    }

    private data class PageState(val connected: Boolean, val recording: RecordingState)

    companion object {
        /** Duration checked by default, in seconds. */
        private const val DEFAULT_SECONDS = 10

        private const val MS_PER_SECOND = 1_000L

        /** How often the progress bar is refreshed while recording. */
        private val PROGRESS_TICK = 250.milliseconds

        /** Step, in seconds, of the progress bar's content description. */
        private const val DESCRIPTION_STEP_S = 5

        /** Duration choices in seconds, mapped to their toggle buttons. */
        private val DURATIONS = mapOf(
            5 to R.id.record_duration_5,
            10 to R.id.record_duration_10,
            20 to R.id.record_duration_20,
            30 to R.id.record_duration_30,
        )

        /** The status message for a refused start, or null when there is none to show. */
        fun messageOf(refusal: RecordingRefusal): Int? = when (refusal) {
            // A null message means the refusal shows no status.
            RecordingRefusal.NOT_CONNECTED -> R.string.debug_record_refused_offline
            RecordingRefusal.NOT_READY -> R.string.debug_record_refused_not_ready
            RecordingRefusal.SERVER_FORBIDS -> R.string.debug_record_refused_server
            RecordingRefusal.OUT_OF_MEMORY -> R.string.debug_record_refused_memory
            RecordingRefusal.ALREADY_RECORDING -> null
            RecordingRefusal.INVALID_DURATION -> null
        }

        fun messageOf(aborted: AbortReason): Int = when (aborted) {
            AbortReason.CANCELLED -> R.string.debug_record_cancelled
            AbortReason.FAILED -> R.string.debug_record_failed
            AbortReason.DISCONNECTED -> R.string.debug_record_aborted_disconnect
        }
    }
}
