package koeln.becker.nomla.diagnostics

/**
 * The listener's verdict on one recording: a rating per key and a free note.
 */
data class CaptureReview(val ratings: Map<String, Rating>, val note: String)
