package koeln.becker.nomla.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import java.text.NumberFormat
import kotlin.math.roundToInt
import koeln.becker.nomla.R
import koeln.becker.nomla.databinding.PreferenceSliderBinding
import koeln.becker.nomla.ui.onValueChosen

/**
 * File-private, so only code in this file can read it.
 */
private const val DEFAULT_MAX: Int = 100

/**
 * An Int preference set with a slider from `min` to `max` in steps of `valueStep`
 * (R.styleable.SliderPreference). The value is shown beside the slider through `valueFormat`,
 * divided by `valueDivisor`; at the top of the range `maxValueLabel` is shown instead, when given.
 * The value is stored when the user lets go of the slider.
 */
class SliderPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    private val min: Int
    private val max: Int
    private val valueStep: Int
    private val valueDivisor: Int
    private val valueFormat: Int
    private val maxValueLabel: CharSequence?

    private var value = 0

    init {
        layoutResource = R.layout.preference_slider
        val a = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference)
        min = a.getInt(R.styleable.SliderPreference_min, 0)
        max = a.getInt(R.styleable.SliderPreference_max, DEFAULT_MAX)
        valueStep = a.getInt(R.styleable.SliderPreference_valueStep, 1)
        valueDivisor = a.getInt(R.styleable.SliderPreference_valueDivisor, 1)
        valueFormat = a.getResourceId(R.styleable.SliderPreference_valueFormat, 0)
        maxValueLabel = a.getText(R.styleable.SliderPreference_maxValueLabel)
        a.recycle()
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any = a.getInt(index, min)

    override fun onSetInitialValue(defaultValue: Any?) {
        value = getPersistedInt(defaultValue as? Int ?: min)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val binding = PreferenceSliderBinding.bind(holder.itemView)
        val slider = binding.slider
        // The row may be recycled from another slider preference.
        slider.clearOnChangeListeners()
        slider.clearOnSliderTouchListeners()
        slider.valueFrom = min.toFloat()
        slider.valueTo = max.toFloat()
        slider.stepSize = valueStep.toFloat()
        slider.value = value.toFloat()
        binding.sliderValue.text = label(value)
        slider.onValueChosen(preview = { binding.sliderValue.text = label(it.roundToInt()) }) { chosen ->
            val newValue = chosen.roundToInt()
            if (newValue != value && callChangeListener(newValue)) {
                value = newValue
                persistInt(newValue)
            }
            // A refused value springs back.
            slider.value = value.toFloat()
            binding.sliderValue.text = label(value)
        }
    }

    private fun label(value: Int): CharSequence =
        maxValueLabel?.takeIf { value == max }
            ?: context.getString(valueFormat, NumberFormat.getInstance().format(value.toDouble() / valueDivisor))
}
