package koeln.becker.nomla.util

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** An edge of a view that [padForSystemBars] can pad. */
enum class Edge { START, TOP, END, BOTTOM }

/** Pads this view by the insets of the given system [edges] and the IME when [ime] is true. */
fun View.padForSystemBars(vararg edges: Edge, ime: Boolean = false) {
    // The original padding is captured once, so repeated inset passes add to it instead of
    // accumulating.
    val padStart = paddingStart
    val padTop = paddingTop
    val padEnd = paddingEnd
    val padBottom = paddingBottom

    val types = WindowInsetsCompat.Type.systemBars() or
        WindowInsetsCompat.Type.displayCutout() or
        (WindowInsetsCompat.Type.ime().takeIf { ime } ?: 0)

    ViewCompat.setOnApplyWindowInsetsListener(this) { view, windowInsets ->
        val bars = windowInsets.getInsets(types)
        // START and END follow layout direction, e.g. in RTL START takes bars.right.
        val rtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL

        // Edges not listed get no inset and keep only their original padding.
        fun inset(edge: Edge, value: Int) = value.takeIf { edge in edges } ?: 0

        view.setPaddingRelative(
            padStart + inset(Edge.START, if (rtl) bars.right else bars.left),
            padTop + inset(Edge.TOP, bars.top),
            padEnd + inset(Edge.END, if (rtl) bars.left else bars.right),
            padBottom + inset(Edge.BOTTOM, bars.bottom),
        )
        // The insets are returned unconsumed, so children still receive them.
        windowInsets
    }
    // An attached view asks for a new pass so the listener runs now.
    if (isAttachedToWindow) ViewCompat.requestApplyInsets(this)
}
