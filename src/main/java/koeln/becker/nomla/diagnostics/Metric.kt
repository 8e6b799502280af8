package koeln.becker.nomla.diagnostics

/**
 * One row of the live view: what is measured, and its formatted value.
 */
data class Metric(val label: String, val value: String)
