package koeln.becker.nomla.diagnostics

import androidx.annotation.StringRes

/**
 * A titled group of metrics.
 */
data class Block(
    @StringRes val title: Int,
    val metrics: List<Metric>,
)
