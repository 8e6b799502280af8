package koeln.becker.nomla.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/** How far the image may be zoomed out and in, from the size that fits the view. */
private const val MIN_ZOOM = 1f
private const val MAX_ZOOM = 8f

/**
 * An image view the user zooms with two fingers and pans with one. The image starts fitted to the
 * view; a double tap fits it again.
 */
class ZoomImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    private var zoom = MIN_ZOOM

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val factor = (zoom * detector.scaleFactor).coerceIn(MIN_ZOOM, MAX_ZOOM) / zoom
            zoom *= factor
            transform { postScale(factor, factor, detector.focusX, detector.focusY) }
            return true
        }
    })

    private val panner = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (zoom > MIN_ZOOM) transform { postTranslate(-distanceX, -distanceY) }
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            zoom = MIN_ZOOM
            scaleType = ScaleType.FIT_CENTER
            return true
        }
    })

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    /** Changes the matrix the image is drawn with, starting from the fitted one. */
    private fun transform(change: Matrix.() -> Unit) {
        // While fitted, imageMatrix is the matrix the fit computed.
        val matrix = Matrix(imageMatrix).apply(change)
        scaleType = ScaleType.MATRIX
        imageMatrix = matrix
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        panner.onTouchEvent(event)
        return true
    }
}
