package koeln.becker.nomla.ui

import com.google.android.material.slider.Slider

/**
 * Variable capturing the dragging state of the corresponding slider.
 * Currently only scoped to [onValueChosen]
 */
class SliderDrag internal constructor() {
	/** Is `true` if slider is being dragged, otherwise `false` */
	var isDragging = false
		/**
		 * Only the touch listener in onValueChosen changes this flag; callers can only read it.
		 */
		internal set
}

/**
 * Adds a OnChangeListener to this slider.
 * [preview] is called with the preliminary value as long as the slider is being dragged.
 * [commit] is called with the final value when the slider dragging is finished or
 * if the slider values is otherwise changed by user action.
 * Returns a [SliderDrag] to inspect user interaction.
 */
fun Slider.onValueChosen(preview: (Float) -> Unit = {}, commit: (Float) -> Unit): SliderDrag {
	val drag = SliderDrag()
	addOnChangeListener { _, value, fromUser ->
		if (!fromUser)
			return@addOnChangeListener
		if (drag.isDragging)
			preview(value)
		else
			commit(value)
	}
	addOnSliderTouchListener(
		object : Slider.OnSliderTouchListener {
			override fun onStartTrackingTouch(slider: Slider) {
				drag.isDragging = true
			}

			// During a drag the change listener only previews, so the final value is committed
			// here, once per drag.
			override fun onStopTrackingTouch(slider: Slider) {
				drag.isDragging = false
				commit(slider.value)
			}
		},
	)
	return drag
}
