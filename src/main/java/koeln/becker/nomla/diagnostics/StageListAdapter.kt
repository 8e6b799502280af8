package koeln.becker.nomla.diagnostics

import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import koeln.becker.nomla.R
import koeln.becker.nomla.mumble.diagnostics.DiagnosticsSnapshot
import koeln.becker.nomla.mumble.diagnostics.SendStage

/**
 * The per-stage list: one row per send stage (when [showStages] is set) followed by one row per
 * measurement block. Stage rows toggle their metrics open and closed on tap; block rows are
 * always open.
 *
 * Binding avoids touching views that did not change: the text setters skip equal strings, and
 * the open/closed state lives here and is replayed on rebind.
 */
internal class StageListAdapter(
    private val metrics: LiveMetrics,
    private val showStages: Boolean = true,
) : RecyclerView.Adapter<StageListAdapter.Holder>() {

    private var snapshot: DiagnosticsSnapshot? = null
    private var blocks: List<Block> = emptyList()
    /**
     * Indexed by SendStage ordinal. Stage rows come first in ordinal order, so a stage row's
     * adapter position is also its index here.
     */
    private val expanded = BooleanArray(SendStage.entries.size)

    fun submit(snapshot: DiagnosticsSnapshot, blocks: List<Block>) {
        val oldCount = itemCount
        this.snapshot = snapshot
        this.blocks = blocks
        val newCount = itemCount
        // Rows that stay are refreshed with the LEVELS payload, so only their readings are rebound;
        // a change of size is reported as inserted or removed rows.
        notifyItemRangeChanged(0, minOf(oldCount, newCount), LEVELS)
        if (newCount > oldCount) notifyItemRangeInserted(oldCount, newCount - oldCount)
        if (newCount < oldCount) notifyItemRangeRemoved(newCount, oldCount - newCount)
    }

    /**
     * Opens a stage from outside the list. Returns the position of its row.
     */
    fun expand(stage: SendStage): Int {
        val position = stage.ordinal
        if (!expanded[position]) {
            expanded[position] = true
            // No payload is passed, so the rebind is full and updates the row's visibility and
            // accessibility actions too.
            notifyItemChanged(position)
        }
        return position
    }

    override fun getItemCount() = (if (showStages) SendStage.entries.size else 0) + blocks.size

    override fun getItemViewType(position: Int) = if (position < stageCount) TYPE_STAGE else TYPE_BLOCK

    private val stageCount get() = if (showStages) SendStage.entries.size else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        LayoutInflater.from(parent.context).inflate(R.layout.item_diagnostics_stage, parent, false).let {
            if (viewType == TYPE_STAGE) StageHolder(it) else BlockHolder(it)
        }

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(position, full = true)

    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        // A rebind is partial only when every pending payload is LEVELS. notifyItemChanged without
        // a payload arrives as an empty list, so it always rebinds fully.
        holder.bind(position, full = payloads.isEmpty() || payloads.any { it != LEVELS })
    }

    abstract class Holder(view: View) : RecyclerView.ViewHolder(view) {
        protected val header: View = view.findViewById(R.id.stage_header)
        protected val led: View = view.findViewById(R.id.stage_led)
        protected val name: TextView = view.findViewById(R.id.stage_name)
        protected val bar: ProgressBar = view.findViewById(R.id.stage_bar)
        protected val change: TextView = view.findViewById(R.id.stage_change)
        protected val details: LinearLayout = view.findViewById(R.id.stage_metrics)

        abstract fun bind(position: Int, full: Boolean)

        /** Stacks label‑value lines, reusing the rows a rebind lands on rather than rebuilding them. */
        protected fun bindMetrics(lines: List<Metric>) {
            // Surplus lines are trimmed from the end and missing ones appended, so the child count
            // equals the number of lines.
            while (details.childCount > lines.size) details.removeViewAt(details.childCount - 1)
            while (details.childCount < lines.size) details.addView(newLine())
            lines.forEachIndexed { index, metric ->
                val row = details.getChildAt(index) as LinearLayout
                setIfChanged(row.getChildAt(0) as TextView, metric.label)
                setIfChanged(row.getChildAt(1) as TextView, metric.value)
            }
        }

        private fun newLine() = LinearLayout(itemView.context).apply {
            orientation = LinearLayout.HORIZONTAL
            val appearance = com.google.android.material.R.style.TextAppearance_Material3_BodySmall
            // The label has zero width and weight 1, so it fills the spare width and pushes the
            // value to the end.
            addView(
                TextView(context).apply { setTextAppearance(appearance) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
            addView(TextView(context).apply { setTextAppearance(appearance) })
        }
    }

    /** A stage of the chain: tapping it toggles its metrics open and closed. */
    private inner class StageHolder(view: View) : Holder(view) {
        /**
         * Each holder owns its drawable, so recolouring one LED leaves the other rows untouched.
         */
        private val ledShape = GradientDrawable().apply { shape = GradientDrawable.OVAL }
        private val context = view.context
        private val off = context.getString(R.string.debug_stage_off)
        private var stage = SendStage.MIC_RAW

        init {
            led.background = ledShape
            name.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
            itemView.setOnClickListener { toggle() }
        }

        override fun bind(position: Int, full: Boolean) {
            stage = SendStage.entries[position]
            val snapshot = this@StageListAdapter.snapshot
            val reading = snapshot?.stages?.find { it.stage == stage }
            val active = reading?.active == true
            val open = expanded[stage.ordinal]
            // A LEVELS rebind skips the name, open state and screen reader actions, because only a
            // tap or a full refresh changes them.
            if (full) {
                name.setText(LiveFormat.stageName(stage))
                details.isVisible = open
                describeExpansion(open)
            }
            header.alpha = if (active) 1f else INACTIVE_ALPHA
            ledShape.setColor(
                ContextCompat.getColor(
                    context,
                    if (active) R.color.level_meter_voice_level else R.color.talk_state_idle,
                ),
            )
            // The fraction is scaled to the bar's range. For example, 0.5 with a max of 100 gives
            // a progress of 50.
            bar.progress = (StageStripsView.fraction(reading?.rmsDbfs) * bar.max).toInt()
            val change = LiveFormat.signed(reading?.changeDb)
            val text = when {
                !active -> off
                // When the formatted change is the dash placeholder, the dash is shown on its own
                // instead of inside the dB string.
                change != LiveFormat.NONE -> context.getString(R.string.debug_change_db, change)
                else -> LiveFormat.NONE
            }
            setIfChanged(this.change, text)
            // Closed rows skip building metrics. Their old lines stay hidden until the row opens
            // and a full rebind refreshes them.
            if (open && reading != null && snapshot != null) {
                bindMetrics(metrics.stage(reading, snapshot))
            }
        }

        private fun describeExpansion(open: Boolean) {
            // Offers a screen reader the verb that fits the current state and drops the other one.
            val (offered, other) = if (open) {
                AccessibilityActionCompat.ACTION_COLLAPSE to AccessibilityActionCompat.ACTION_EXPAND
            } else {
                AccessibilityActionCompat.ACTION_EXPAND to AccessibilityActionCompat.ACTION_COLLAPSE
            }
            ViewCompat.removeAccessibilityAction(itemView, other.id)
            // A null label keeps the platform's default wording for the expand or collapse action.
            ViewCompat.replaceAccessibilityAction(itemView, offered, null) { _, _ ->
                toggle()
                true
            }
        }

        private fun toggle() {
            val position = bindingAdapterPosition
            // A holder that is being removed or is not yet laid out has no position, so the tap is
            // ignored.
            if (position == RecyclerView.NO_POSITION) return
            // The position is used directly as the stage ordinal, which holds because stage rows
            // occupy the first positions.
            expanded[position] = !expanded[position]
            notifyItemChanged(position)
        }
    }

    /** A section of the measurement map, always open. */
    private inner class BlockHolder(view: View) : Holder(view) {
        init {
            led.isGone = true
            bar.isGone = true
            change.isGone = true
            details.isVisible = true
            name.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleSmall)
        }

        override fun bind(position: Int, full: Boolean) {
            // Block rows follow the stage rows, so their index is shifted by stageCount. That
            // shift is 0 when stages are hidden.
            val block = blocks[position - stageCount]
            if (full) name.setText(block.title)
            // An empty block still shows one dash line rather than only a title.
            bindMetrics(block.metrics.ifEmpty { EMPTY_BLOCK })
        }
    }

    companion object {
        const val LEVELS = "levels"
        private const val TYPE_STAGE = 0
        private const val TYPE_BLOCK = 1

        /** Header alpha of a stage that is not active. */
        private const val INACTIVE_ALPHA = 0.38f
        private val EMPTY_BLOCK = listOf(Metric("", LiveFormat.NONE))

        /**
         * Leaves the text alone when it hasn't changed, so rebinding the same rows doesn't trigger
         * a relayout.
         */
        private fun setIfChanged(view: TextView, text: CharSequence) {
            if (!TextUtils.equals(view.text, text)) view.text = text
        }
    }
}
