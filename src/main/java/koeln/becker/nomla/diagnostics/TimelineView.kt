package koeln.becker.nomla.diagnostics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.google.android.material.color.MaterialColors

import koeln.becker.nomla.R

/**
 * One row of the review's timeline, the whole capture from left to right: a track's waveform, or
 * a lane of spans, with the playhead over it. The x of the last touch is kept, so a click can ask
 * where on the timeline it landed ([tapFraction]).
 */
class TimelineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val wave = Paint().apply { color = ContextCompat.getColor(context, R.color.level_meter_voice_level) }
    private val span = Paint().apply { color = ContextCompat.getColor(context, R.color.level_meter_hold_level) }
    private val lane = Paint().apply { color = ContextCompat.getColor(context, R.color.level_meter_silent_zone) }
    private val cursor = Paint().apply {
        color = MaterialColors.getColor(this@TimelineView, androidx.appcompat.R.attr.colorPrimary)
        strokeWidth = CURSOR_DP * resources.displayMetrics.density
    }

    /** Interleaved min/max per column, in -1..1; null while spans are shown. */
    private var peaks: FloatArray? = null

    /** Interleaved start/end pairs, in ms of [durationMs]. */
    private var spans = LongArray(0)
    private var durationMs = 1L

    private var playhead: Float? = null
    private var touchX: Float? = null

    /** Null hides the playhead; otherwise it stands at this share of the width. */
    fun setPlayhead(fraction: Float?) {
        if (fraction == playhead) return
        playhead = fraction
        invalidate()
    }

    /** Where the last touch was, as a share of the width; null before any touch. */
    fun tapFraction(): Float? = touchX?.let { x -> if (width > 0) (x / width).coerceIn(0f, 1f) else null }

    fun showSpans(spans: LongArray, durationMs: Long) {
        peaks = null
        this.spans = spans
        this.durationMs = durationMs.coerceAtLeast(1L)
        invalidate()
    }

    fun showWaveform(peaks: FloatArray) {
        this.peaks = peaks
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchX = event.x
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val peaks = peaks
        if (peaks != null) {
            val columns = peaks.size / 2
            val step = w / columns.coerceAtLeast(1)
            val middle = h / 2
            for (column in 0 until columns) {
                // At least one pixel, so silence still draws a line through the middle.
                val top = middle - peaks[2 * column + 1] * middle
                val bottom = (middle - peaks[2 * column] * middle).coerceAtLeast(top + 1f)
                canvas.drawRect(column * step, top, (column + 1) * step, bottom, wave)
            }
        } else {
            canvas.drawRect(0f, 0f, w, h, lane)
            for (pair in 0 until spans.size / 2) {
                val start = spans[2 * pair] * w / durationMs
                val end = spans[2 * pair + 1] * w / durationMs
                // A moment ([t, t]) shows as a thin tick.
                canvas.drawRect(start, 0f, end.coerceAtLeast(start + TICK_PX), h, span)
            }
        }
        playhead?.let { canvas.drawLine(it * w, 0f, it * w, h, cursor) }
    }

    private companion object {
        const val CURSOR_DP = 2f

        /** Width of a zero-length span, in pixels. */
        const val TICK_PX = 2f
    }
}
