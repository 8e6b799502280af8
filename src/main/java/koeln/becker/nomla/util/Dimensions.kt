package koeln.becker.nomla.util

import android.content.res.Resources

/** Converts [value] from dp to pixels. */
fun Resources.dp(value: Float): Float = value * displayMetrics.density
