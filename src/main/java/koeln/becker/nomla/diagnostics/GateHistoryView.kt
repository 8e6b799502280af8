package koeln.becker.nomla.diagnostics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import koeln.becker.nomla.R

/**
 * Draws the gate's open/closed history as filled spans over a closed background,
 * one equal-width slot per frame, the first frame on the left.
 */
class GateHistoryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val open = Paint().apply { color = ContextCompat.getColor(context, R.color.level_meter_voice_level) }
    private val closed = Paint().apply { color = ContextCompat.getColor(context, R.color.level_meter_silent_zone) }

    private var history: BooleanArray = BooleanArray(0)

    init {
        contentDescription = context.getString(R.string.debug_lane_gate)
    }

    fun show(history: BooleanArray) {
        if (history.contentEquals(this.history)) return
        // Copied so later changes to the caller's array neither alter the drawing nor fool the
        // equality check above.
        this.history = history.copyOf()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, closed)

        val frames = history.size
        // Empty history shows only the background and avoids dividing by zero.
        if (frames == 0) return

        // Example: 300 px over 100 frames gives step 3, so a run over frames 10 to 19 fills x 30
        // to 60.
        val step = w / frames
        var runStart = -1
        // One step past the end so a run that is still open gets closed and drawn.
        for (i in 0..frames) {
            val isOpen = i < frames && history[i]
            if (isOpen && runStart < 0) runStart = i
            if (!isOpen && runStart >= 0) {
                canvas.drawRect(runStart * step, 0f, i * step, h, open)
                runStart = -1
            }
        }
    }
}
