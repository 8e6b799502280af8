/*
 * Turns a MeterReading into the meter's caption. It is either the too-close message, or the level,
 * floor, threshold and speech in whole dB, with a dash for each missing value.
 */
package koeln.becker.nomla.preference

import android.content.Context
import koeln.becker.nomla.R
import koeln.becker.nomla.mumble.audio.MeterReading
import kotlin.math.roundToInt

/** Formats the numeric labels read from the shared microphone dBFS scale. */
internal object MeterScaleText {
    const val NONE = "—"

    /**
     * Rounds to the nearest whole dB, with halves going up, so -12.5 becomes -12.
     */
    fun db(dbfs: Float): String = dbfs.roundToInt().toString()

    fun dbOrDash(dbfs: Float?): String = dbfs?.let(::db) ?: NONE

    fun caption(context: Context, reading: MeterReading): String =
        if (reading.tooClose) {
            context.getString(R.string.inputLevelMeterTooClose)
        } else {
            context.getString(
                R.string.inputLevelMeterReading,
                db(reading.levelDbfs),
                dbOrDash(reading.floorDbfs),
                dbOrDash(reading.thresholdDbfs),
                dbOrDash(reading.speechDbfs),
            )
        }
}
