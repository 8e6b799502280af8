package koeln.becker.nomla.preference

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import koeln.becker.nomla.R
import koeln.becker.nomla.mumble.audio.MeterReading

private const val BAR_INSET = 0.25f
private const val DEFAULT_START = 0.5f
private const val DEFAULT_STOP = 0.4f

/** Width of a mark, in pixels. */
private const val MARK_WIDTH_PX = 4f

/**
 * A microphone level on the [MeterScale]: the background shows where the gate stays closed, holds
 * and opens (split at the threshold and [hysteresis][show] below it, or at [DEFAULT_START] and
 * [DEFAULT_STOP] of the scale when the reading has no threshold), the bar the level in the colour
 * of the gate's state, and marks the noise floor, speech level and threshold the reading has.
 */
class LevelMeterView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val silentZone = context.getColor(R.color.level_meter_silent_zone)
    private val holdZone = context.getColor(R.color.level_meter_hold_zone)
    private val voiceZone = context.getColor(R.color.level_meter_voice_zone)
    private val idleLevel = context.getColor(R.color.level_meter_idle_level)
    private val holdLevel = context.getColor(R.color.level_meter_hold_level)
    private val voiceLevel = context.getColor(R.color.level_meter_voice_level)
    private val floorMark = context.getColor(R.color.level_meter_floor)
    private val speechMark = context.getColor(R.color.level_meter_speech)
    private val thresholdMark = context.getColor(R.color.level_meter_threshold)

    /** Null draws the idle meter: the zones without a bar. */
    private var reading: MeterReading? = null
    private var hysteresisDb = 0f

    fun show(reading: MeterReading?, hysteresisDb: Float) {
        if (reading == this.reading && hysteresisDb == this.hysteresisDb) return
        this.reading = reading
        this.hysteresisDb = hysteresisDb
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val reading = reading
        val threshold = reading?.thresholdDbfs
        val start = threshold?.let(MeterScale::position) ?: DEFAULT_START
        val stop = threshold?.let { MeterScale.position(it - hysteresisDb) } ?: DEFAULT_STOP
        fill(canvas, 0f, stop, 0f, silentZone)
        fill(canvas, stop, start, 0f, holdZone)
        fill(canvas, start, 1f, 0f, voiceZone)
        if (reading == null) return
        val level = when {
            reading.holding -> holdLevel
            reading.voice -> voiceLevel
            else -> idleLevel
        }
        fill(canvas, 0f, MeterScale.position(reading.levelDbfs), BAR_INSET * height, level)
        mark(canvas, reading.floorDbfs, floorMark)
        mark(canvas, reading.speechDbfs, speechMark)
        mark(canvas, threshold, thresholdMark)
    }

    /** Fills the scale from [from] to [to], [inset] pixels off the top and bottom. */
    private fun fill(canvas: Canvas, from: Float, to: Float, inset: Float, color: Int) {
        paint.color = color
        canvas.drawRect(from * width, inset, to * width, height - inset, paint)
    }

    private fun mark(canvas: Canvas, dbfs: Float?, color: Int) {
        val x = MeterScale.position(dbfs ?: return) * width
        paint.color = color
        canvas.drawRect(x - MARK_WIDTH_PX / 2, 0f, x + MARK_WIDTH_PX / 2, height.toFloat(), paint)
    }
}
