package koeln.becker.nomla.diagnostics

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.google.android.material.color.MaterialColors

import koeln.becker.nomla.R
import koeln.becker.nomla.mumble.diagnostics.SendStage
import koeln.becker.nomla.mumble.diagnostics.StageReading
import koeln.becker.nomla.preference.MeterScale

/**
 * The console's level strips: one vertical strip per [SendStage], in pipeline order from the left,
 * filled to the stage's RMS level with a line at its held peak and its name underneath. A stage
 * that is not active is dimmed; one whose clipped-sample count climbed lately ([ClipWatch]) is
 * drawn in the error colour. A tap on a strip reports its stage.
 */
class StageStripsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val clips = ClipWatch()

    private val background = Paint().apply { color = ContextCompat.getColor(context, R.color.level_meter_silent_zone) }
    private val level = Paint().apply { color = ContextCompat.getColor(context, R.color.level_meter_voice_level) }
    private val clipped = Paint().apply { color = MaterialColors.getColor(this@StageStripsView, androidx.appcompat.R.attr.colorError) }
    private val peak = Paint().apply {
        color = ContextCompat.getColor(context, R.color.level_meter_hold_level)
        strokeWidth = PEAK_LINE_DP * resources.displayMetrics.density
    }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MaterialColors.getColor(this@StageStripsView, com.google.android.material.R.attr.colorOnSurface)
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_SP, resources.displayMetrics)
        textAlign = Paint.Align.CENTER
    }

    /** The stage names, in strip order. */
    private val names = SendStage.entries.map { context.getString(LiveFormat.stageName(it)) }

    /** The last readings by stage ordinal; a stage without a reading draws an empty strip. */
    private val readings = arrayOfNulls<StageReading>(SendStage.entries.size)
    private val clipping = BooleanArray(SendStage.entries.size)

    private var onStageClick: ((SendStage) -> Unit)? = null

    init {
        contentDescription = context.getString(R.string.debug_strip_description)
    }

    fun show(stages: List<StageReading>) {
        val now = SystemClock.uptimeMillis()
        readings.fill(null)
        stages.forEach {
            readings[it.stage.ordinal] = it
            clipping[it.stage.ordinal] = clips.update(it, now)
        }
        invalidate()
    }

    fun setOnStageClick(listener: (SendStage) -> Unit) {
        onStageClick = listener
    }

    // The strips are no control of their own: a tap only tells the listener which stage it hit.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && width > 0) {
            val strip = (event.x / width * names.size).toInt().coerceIn(0, names.size - 1)
            onStageClick?.invoke(SendStage.entries[strip])
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val step = width.toFloat() / names.size
        val gap = step * GAP_SHARE
        // The names take the bottom line; the strips fill the height above it.
        val bottom = height - label.textSize * LABEL_LINES
        names.forEachIndexed { index, name ->
            val left = index * step + gap
            val right = (index + 1) * step - gap
            val reading = readings[index]
            val alpha = if (reading?.active == true) OPAQUE else INACTIVE_ALPHA
            background.alpha = alpha
            canvas.drawRect(left, 0f, right, bottom, background)
            if (reading != null) {
                val fill = if (clipping[index]) clipped else level
                fill.alpha = alpha
                canvas.drawRect(left, bottom * (1 - fraction(reading.rmsDbfs)), right, bottom, fill)
                val held = bottom * (1 - fraction(reading.peakHoldDbfs))
                peak.alpha = alpha
                canvas.drawLine(left, held, right, held, peak)
            }
            canvas.drawText(name, left + (right - left) / 2, height - label.descent(), label)
        }
    }

    companion object {
        /** Share of a strip's width left free on each side. */
        private const val GAP_SHARE = 0.1f
        private const val PEAK_LINE_DP = 2f
        private const val LABEL_SP = 11f
        private const val LABEL_LINES = 1.5f
        private const val OPAQUE = 255

        /** Alpha of a stage that is not active, as the list's 0.38. */
        private const val INACTIVE_ALPHA = 97

        /** [dbfs] as a share of the meter scale; a missing or silent level is 0. */
        fun fraction(dbfs: Float?): Float =
            if (dbfs == null || dbfs.isNaN()) 0f else MeterScale.position(dbfs)
    }
}
