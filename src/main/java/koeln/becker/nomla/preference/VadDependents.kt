/*
 * Data class holding three independent boolean flags, with generated equality and copy.
 */
package koeln.becker.nomla.preference

data class VadDependents(
    val adaptive: Boolean,
    val amplitude: Boolean,
    val probability: Boolean,
)
