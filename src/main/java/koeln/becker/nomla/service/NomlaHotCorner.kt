package koeln.becker.nomla.service

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.WindowManager
import koeln.becker.nomla.databinding.PttCornerBinding

/**
 * A small push-to-talk area in a corner of the screen, over other apps: touching it tells the
 * [listener] down, lifting the finger tells it up. Needs the permission to draw over other apps;
 * without it the corner is not shown.
 */
class NomlaHotCorner(
    private val context: Context,
    gravity: Int,
    private val listener: NomlaHotCornerListener,
) {
    interface NomlaHotCornerListener {
        fun onHotCornerDown()
        fun onHotCornerUp()
    }

    private val windowManager = context.getSystemService(WindowManager::class.java)

    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).also { it.gravity = gravity }

    @SuppressLint("ClickableViewAccessibility")
    private val view = PttCornerBinding.inflate(LayoutInflater.from(context)).root.apply {
        setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> listener.onHotCornerDown()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener.onHotCornerUp()
            }
            true
        }
    }

    /** The [android.view.Gravity] of the corner. */
    var gravity: Int
        get() = params.gravity
        set(value) {
            params.gravity = value
            if (shown) windowManager.updateViewLayout(view, params)
        }

    var shown: Boolean = false
        set(value) {
            if (value == field || (value && !Settings.canDrawOverlays(context))) return
            if (value) windowManager.addView(view, params) else windowManager.removeView(view)
            field = value
        }
}
