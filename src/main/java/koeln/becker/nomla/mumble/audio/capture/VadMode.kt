/*
 * Lists three modes, each paired with the lowercase string kept in preferenceValue.
 */
package koeln.becker.nomla.mumble.audio.capture

enum class VadMode(val preferenceValue: String) { AMPLITUDE("amplitude"), PROBABILITY("probability"), ADAPTIVE("adaptive") }
