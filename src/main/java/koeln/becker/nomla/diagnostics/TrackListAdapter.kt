package koeln.becker.nomla.diagnostics

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import java.util.Locale
import koeln.becker.nomla.R
import koeln.becker.nomla.mumble.diagnostics.CapturedTrack
import koeln.becker.nomla.mumble.diagnostics.SendStage

/**
 * One lane per row: a play button and a waveform for every PCM track, a
 * thin span lane for every hypothesis lane, so every hypothesis is plotted
 * against the same timeline.
 *
 * ## Ratings
 *
 * The verdicts are labelled faces — good, medium, bad — held in a
 * [MaterialButtonToggleGroup]. Unchecking the only checked face clears the
 * rating.
 */
class TrackListAdapter(
    private val onPlay: (CapturedTrack, Float?) -> Unit,
    private val onRate: (String, Rating?) -> Unit,
) : RecyclerView.Adapter<TrackListAdapter.Holder>() {

    private var rows: List<TrackRow> = emptyList()
    private var durationMs = 1L
    private var ratings: Map<String, Rating> = emptyMap()

    /** The one cursor, broadcast to every [TimelineView] on screen. */
    private var playhead: Float? = null

    /** The one track whose play button shows *stop*. */
    private var playingId: String? = null

    /** Live holders, so one cursor moves every waveform at once. */
    private val attached = HashSet<Holder>()

    @SuppressLint("NotifyDataSetChanged")
    fun submit(rows: List<TrackRow>, durationMs: Long, ratings: Map<String, Rating>) {
        this.rows = rows
        this.durationMs = durationMs
        this.ratings = ratings
        // A new set of rows drops the old stop button and cursor; callers set them again if
        // playback goes on.
        playingId = null
        playhead = null
        // The rows are entirely new.
        notifyDataSetChanged()
    }

    /** Swap the ratings without rebuilding anything — they are read when a row is bound. */
    fun setRatings(ratings: Map<String, Rating>) {
        // Nothing is notified, so rows already on screen keep their old face until they are bound
        // again.
        this.ratings = ratings
    }

    /** Show [trackId]'s play button as *stop*. */
    fun setPlaying(trackId: String?) {
        if (trackId == playingId) return
        val previous = playingId
        playingId = trackId
        // Only the two rows whose appearance changed — never the whole list.
        rows.forEachIndexed { index, row ->
            val id = (row as? TrackRow.Audio)?.track?.id ?: return@forEachIndexed
            // A null trackId only refreshes the previously playing row.
            if (id == previous || id == trackId) notifyItemChanged(index)
        }
    }

    fun setPlayhead(fraction: Float?) {
        playhead = fraction
        // A detached holder is asked again when it next attaches, so nothing
        // has to be remembered for it.
        attached.forEach { it.timeline.setPlayhead(fraction) }
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_diagnostics_track, parent, false),
    )

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(rows[position])

    override fun onViewAttachedToWindow(holder: Holder) {
        attached.add(holder)
        // It arrives knowing where the cursor already is.
        holder.timeline.setPlayhead(playhead)
    }

    override fun onViewDetachedFromWindow(holder: Holder) {
        attached.remove(holder)
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val play: ImageButton = view.findViewById(R.id.track_play)
        private val name: TextView = view.findViewById(R.id.track_name)
        private val rating: MaterialButtonToggleGroup = view.findViewById(R.id.track_rating)
        val timeline: TimelineView = view.findViewById(R.id.track_timeline)

        private var bound: CapturedTrack? = null

        /** Checking a button while a row is being *bound* is never a rating. */
        private var binding = false

        init {
            FACES.forEach { (id, face) -> view.findViewById<MaterialButton>(id).text = face }

            rating.addOnButtonCheckedListener { group, id, checked ->
                val track = bound?.id ?: return@addOnButtonCheckedListener
                when {
                    // check() and clearChecked() in bindAudio fire this listener too, and that
                    // must not be reported as the user's rating.
                    binding -> Unit
                    // Every button in the group needs an entry in RATINGS, or getValue throws.
                    checked -> onRate(track, RATINGS.getValue(id))
                    // An unchecked button with nothing left checked clears the
                    // rating; otherwise it is half of a move to another face.
                    group.checkedButtonId == View.NO_ID -> onRate(track, null)
                    else -> Unit
                }
            }
            play.setOnClickListener { bound?.let { onPlay(it, null) } }
            // Tap the waveform to hear *that* moment.
            timeline.setOnClickListener { bound?.let { onPlay(it, timeline.tapFraction()) } }
        }

        fun bind(row: TrackRow) {
            val audio = row as? TrackRow.Audio
            bound = audio?.track

            // Only a capture lane gives anything to play, critique, or tap.
            play.isVisible = audio != null
            rating.isVisible = audio != null
            timeline.isClickable = audio != null

            val height = if (audio != null) WAVEFORM_DP else LANE_DP
            // Converts dp to pixels, truncating: 40 dp at density 2.75 gives 110 px.
            timeline.updateLayoutParams { this.height = (height * timeline.resources.displayMetrics.density).toInt() }
            // A recycled holder may already be attached, so it is not waiting for
            // onViewAttachedToWindow.
            timeline.setPlayhead(playhead)
            // Exactly one view is read per row: the name for a capture, the summarised timeline
            // for a lane.
            timeline.importantForAccessibility =
                if (audio != null) View.IMPORTANT_FOR_ACCESSIBILITY_NO else View.IMPORTANT_FOR_ACCESSIBILITY_YES
            name.importantForAccessibility =
                if (audio == null) View.IMPORTANT_FOR_ACCESSIBILITY_NO else View.IMPORTANT_FOR_ACCESSIBILITY_YES

            when (row) {
                is TrackRow.Audio -> bindAudio(row)
                is TrackRow.Lane -> {
                    name.setText(row.label)
                    // Spans are interleaved start/end pairs: six longs are three spans.
                    timeline.contentDescription = laneSummary(name.text, row.spans.size / 2)
                    timeline.showSpans(row.spans, durationMs)
                }
            }
        }

        private fun bindAudio(row: TrackRow.Audio) {
            val id = row.track.id
            name.text = trackName(name.context, id)
            // The name already says it: the timeline must not also claim to be the track.
            timeline.contentDescription = null
            timeline.showWaveform(row.peaks)

            val playing = id == playingId
            play.setImageResource(if (playing) R.drawable.ic_stop else R.drawable.ic_play)
            play.contentDescription =
                play.context.getString(if (playing) R.string.debug_track_stop else R.string.debug_track_play)

            binding = true
            // A row with no rating is cleared explicitly, so a recycled holder never shows the
            // previous row's face.
            ratings[id]?.let { rating.check(BUTTONS.getValue(it)) } ?: rating.clearChecked()
            binding = false
        }
    }

    companion object {
        /** A waveform is tall; a lane of spans only needs to show absent or present. */
        private const val WAVEFORM_DP = 40f
        private const val LANE_DP = 12f

        private val BUTTONS = mapOf(
            Rating.GOOD to R.id.track_rating_good,
            Rating.MEDIUM to R.id.track_rating_medium,
            Rating.BAD to R.id.track_rating_bad,
        )
        /**
         * The inverse lookup relies on each rating having its own button id.
         */
        private val RATINGS = BUTTONS.entries.associate { (rating, id) -> id to rating }

        /** The face shown on each rating button. */
        private val FACES = listOf(
            R.id.track_rating_good to "\uD83D\uDE42",
            R.id.track_rating_medium to "\uD83D\uDE10",
            R.id.track_rating_bad to "\uD83D\uDE41",
        )

        /** What TalkBack reads instead of the lane: a name, and how many spans there are. */
        fun laneSummary(label: CharSequence, spans: Int) =
            String.format(Locale.getDefault(), "%s: %d", label, spans)

        /** Prefix-matched: suffixed track ids share their stage's name. */
        fun trackName(context: Context, id: String): String {
            // The underscore stops a stage id from matching a longer id that merely starts with
            // it; if ids overlap, the first entry in declaration order wins.
            val stage = SendStage.entries.firstOrNull { id == it.trackId || id.startsWith("${it.trackId}_") }
            // takeIf keeps a plain numeric id such as "12" from reading as speaker 12; "speaker_a"
            // gives null and falls through to the stage checks.
            val speaker = id.removePrefix(TrackRows.SPEAKER_PREFIX).toIntOrNull().takeIf { id.startsWith(TrackRows.SPEAKER_PREFIX) }
            return when {
                // Checked before the stage match, so this id never gets a stage's name.
                id == TrackRows.MIX_TRACK_ID -> context.getString(R.string.debug_track_mix)
                speaker != null -> context.getString(R.string.debug_speaker, speaker)
                stage == null -> id
                id == stage.trackId -> context.getString(LiveFormat.stageName(stage))
                else -> "${context.getString(LiveFormat.stageName(stage))} (${id.removePrefix("${stage.trackId}_")})"
            }
        }
    }
}
