package koeln.becker.nomla.preference

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import koeln.becker.nomla.R
import koeln.becker.nomla.mumble.audio.MeterReading

private const val BAR_INSET = 0.25f
private const val DEFAULT_START = 0.5f
private const val DEFAULT_STOP = 0.4f

/** Width of a mark, in pixels. */
private const val MARK_WIDTH_PX = 4f

/**
 * The microphone meter on the shared dBFS scale ([MeterScale]), left to right: the gate's zones as
 * background (silent below the closing level, hold up to the threshold, voice above it), the level
 * as a bar coloured by the gate's state, and marks at the noise floor, the speech level and the
 * threshold. Without a threshold the zones stand at the default start and stop scores; without a
 * reading only the zones show.
 */
class LevelMeterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private fun paint(color: Int) = Paint().apply { this.color = ContextCompat.getColor(context, color) }

    private val silentZone = paint(R.color.level_meter_silent_zone)
    private val holdZone = paint(R.color.level_meter_hold_zone)
    private val voiceZone = paint(R.color.level_meter_voice_zone)
    private val voiceLevel = paint(R.color.level_meter_voice_level)
    private val holdLevel = paint(R.color.level_meter_hold_level)
    private val idleLevel = paint(R.color.level_meter_idle_level)
    private val floor = paint(R.color.level_meter_floor)
    private val speech = paint(R.color.level_meter_speech)
    private val threshold = paint(R.color.level_meter_threshold)

    private var reading: MeterReading? = null
    private var hysteresisDb = 0f

    /** Shows [reading], or the idle meter when it is null; the hold zone spans [hysteresisDb] below the threshold. */
    fun show(reading: MeterReading?, hysteresisDb: Float) {
        if (reading == this.reading && hysteresisDb == this.hysteresisDb) return
        this.reading = reading
        this.hysteresisDb = hysteresisDb
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val reading = reading
        val thresholdDbfs = reading?.thresholdDbfs
        val start = thresholdDbfs?.let(MeterScale::position) ?: DEFAULT_START
        val stop = thresholdDbfs?.let { MeterScale.position(it - hysteresisDb) } ?: DEFAULT_STOP
        canvas.drawRect(0f, 0f, stop * w, h, silentZone)
        canvas.drawRect(stop * w, 0f, start * w, h, holdZone)
        canvas.drawRect(start * w, 0f, w, h, voiceZone)
        if (reading == null) return

        val bar = when {
            reading.voice -> voiceLevel
            reading.holding -> holdLevel
            else -> idleLevel
        }
        canvas.drawRect(0f, h * BAR_INSET, MeterScale.position(reading.levelDbfs) * w, h * (1 - BAR_INSET), bar)
        mark(canvas, reading.floorDbfs, floor)
        mark(canvas, reading.speechDbfs, speech)
        mark(canvas, thresholdDbfs, threshold)
    }

    private fun mark(canvas: Canvas, dbfs: Float?, paint: Paint) {
        if (dbfs == null) return
        val x = MeterScale.position(dbfs) * width
        canvas.drawRect(x - MARK_WIDTH_PX / 2, 0f, x + MARK_WIDTH_PX / 2, height.toFloat(), paint)
    }
}
