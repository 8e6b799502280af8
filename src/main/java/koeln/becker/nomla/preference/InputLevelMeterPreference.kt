package koeln.becker.nomla.preference

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import koeln.becker.nomla.R
import koeln.becker.nomla.mumble.audio.MeterReading

/**
 * Live input-level meter preference.
 *
 * This preference only keeps UI state: the latest [MeterReading] or a status message, and the
 * hysteresis shown on the meter.
 *
 * Expected layout:
 *
 * - R.layout.preference_input_level_meter contains a LevelMeterView with id R.id.level_meter.
 * - Optional R.id.level_meter_caption shows the reading or status text.
 *
 * The constructor disables preference selection because this row is a display, not an actionable
 * preference.
 */
internal class InputLevelMeterPreference(context: Context, attributeSet: AttributeSet) :
    Preference(context, attributeSet) {

    init {
        layoutResource = R.layout.preference_input_level_meter
        isSelectable = false
    }

    private var meter: LevelMeterView? = null
    private var caption: TextView? = null

    /** The latest reading, or null while none is shown. */
    private var reading: MeterReading? = null

    /** Latest non-reading status message. */
    private var message: String? = null

    /** Hysteresis passed to the meter, in dB. */
    private var hysteresisDb = 6f

    fun getMessage(): String? = message

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Safe casts: a missing view leaves the field null rather than throwing.
        meter = holder.findViewById(R.id.level_meter) as? LevelMeterView
        caption = holder.findViewById(R.id.level_meter_caption) as? TextView
        // Shows whatever was set before the view was bound.
        apply()
    }

    /**
     * Updates the hysteresis shown on the meter.
     */
    fun setHysteresisDb(db: Float) {
        hysteresisDb = db
        apply()
    }

    /**
     * Renders a reading and clears any status message.
     */
    fun setReading(reading: MeterReading?) {
        // A reading and a message are never both set; null clears both.
        this.reading = reading
        message = null
        apply()
    }

    /**
     * Shows a status message instead of a meter reading.
     */
    fun setMessage(message: String) {
        reading = null
        this.message = message
        apply()
    }

    private fun apply() {
        // Without a bound meter nothing is drawn, not even the caption; the state is kept for the
        // next bind.
        val view = meter ?: return
        view.show(reading, hysteresisDb)
        // Caption priority: reading text, else the message, else empty.
        caption?.text = reading?.let { MeterScaleText.caption(context, it) } ?: message ?: ""
    }
}
