package koeln.becker.nomla.diagnostics

import android.media.AudioManager

import java.util.Locale

import koeln.becker.nomla.R
import koeln.becker.nomla.mumble.diagnostics.SendStage

/**
 * Formats numbers for the live diagnostics view. Missing or non-finite values
 * are shown as [NONE].
 */
internal object LiveFormat {
    const val YES = "✓"
    const val NO = "✗"
    const val NONE = "–"

    // Units appended to the formatted readings.
    const val DB = "dB"
    const val HZ = "Hz"
    const val MS = "ms"

    /**
     * Scales a fraction to percent: 0.256 becomes "26 %".
     */
    private const val PERCENT = 100f

    /**
     * Uses the device locale, so the decimal separator may be a comma; 3.14159 with one decimal
     * gives "3.1".
     */
    fun number(value: Float?, decimals: Int = 1): String =
        if (value == null || value.isInfinite() || value.isNaN()) NONE else "%.${decimals}f".format(Locale.getDefault(), value)

    /**
     * Formats with one decimal and an explicit sign, so a change reads as
     * an addition or a reduction.
     */
    fun signed(value: Float?): String =
        if (value == null || value.isInfinite() || value.isNaN()) NONE else "%+.1f".format(Locale.getDefault(), value)

    // The peak row as the pair: now / held max; NONE only when both are missing.
    fun peak(peak: Float, hold: Float, unit: String): String {
        val now = number(peak)
        val max = number(hold)
        // With only one side missing, that side shows NONE, as in "– / -3.0 dB".
        return if (now == NONE && max == NONE) NONE else "$now / $max $unit"
    }

    // Appends the unit directly behind the number, unless the text is NONE.
    fun withUnit(text: String, unit: String): String = if (text == NONE) NONE else "$text $unit"

    fun changeDb(value: Float?): String = withUnit(signed(value), DB)

    fun db(value: Float?): String = withUnit(number(value), DB)

    /**
     * No decimals: 12.6 becomes "13 ms".
     */
    fun ms(value: Float?): String = withUnit(number(value, 0), MS)

    // A fraction as a whole-number percentage.
    fun percent(fraction: Float?): String = withUnit(number(fraction?.times(PERCENT), 0), "%")

    // String resource naming the send stage.
    fun stageName(stage: SendStage): Int = when (stage) {
        // No else branch, so a new SendStage value must be mapped here before this compiles.
        SendStage.MIC_RAW -> R.string.debug_stage_mic_raw
        SendStage.RESAMPLED -> R.string.debug_stage_resampled
        SendStage.APM -> R.string.debug_stage_apm
        SendStage.DENOISED -> R.string.debug_stage_denoised
        SendStage.GATED -> R.string.debug_stage_gated
        SendStage.SENT -> R.string.debug_stage_sent
    }

    /**
     * Modes not listed here are shown as their raw integer.
     */
    fun audioMode(mode: Int): String = when (mode) {
        AudioManager.MODE_NORMAL -> "NORMAL"
        AudioManager.MODE_RINGTONE -> "RINGTONE"
        AudioManager.MODE_IN_CALL -> "IN_CALL"
        AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION"
        AudioManager.MODE_CALL_SCREENING -> "CALL_SCREENING"
        else -> mode.toString()
    }
}
