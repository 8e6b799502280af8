/*
 * Holds one echo measurement as plain floats; only levelChangeDb is optional.
 */
package koeln.becker.nomla.mumble.diagnostics

data class EchoReading(
    val erlDb: Float,
    val erleDb: Float,
    val divergentFraction: Float,
    val delayMedianMs: Float,
    val delayStdMs: Float,
    val delayMs: Float,
    val levelChangeDb: Float?,
)
