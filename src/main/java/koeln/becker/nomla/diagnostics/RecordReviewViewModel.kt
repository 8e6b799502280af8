package koeln.becker.nomla.diagnostics

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The Record surface's review state. [CaptureReview] is persisted in [SavedStateHandle]
 * on every change so it can be restored after process death.
 */
class RecordReviewViewModel(private val state: SavedStateHandle) : ViewModel() {

    private val current = MutableStateFlow(restore())
    val review: StateFlow<CaptureReview> = current.asStateFlow()

    private fun restore(): CaptureReview {
        // Stored names with no matching Rating entry are dropped, so an unknown value restores as
        // unrated rather than failing.
        val ratings = state.get<Map<String, String>>(KEY_RATINGS).orEmpty()
            .mapNotNull { (trackId, name) ->
                Rating.entries.firstOrNull { rating -> rating.name == name }?.let { trackId to it }
            }
            .toMap()
        return CaptureReview(ratings = ratings, note = state.get<String>(KEY_NOTE).orEmpty())
    }

    /** Start the surface for one capture, clearing any older held state; true if it was a new capture. */
    fun reviewing(startedAtEpochMs: Long): Boolean {
        // With no stored capture the key reads as null, so the first call is always fresh.
        val fresh = state.get<Long>(KEY_CAPTURE) != startedAtEpochMs
        if (fresh) {
            state.set(KEY_CAPTURE, startedAtEpochMs)
            update(CaptureReview(emptyMap(), ""))
        }
        return fresh
    }

    fun rate(trackId: String, rating: Rating?) {
        val old = review.value.ratings
        update(
            review.value.copy(
                ratings = if (rating == null) old - trackId else old + (trackId to rating),
            ),
        )
    }

    fun setNote(text: String) {
        // An unchanged note skips the write to the saved state.
        if (text != review.value.note) update(review.value.copy(note = text))
    }

    private fun update(review: CaptureReview) {
        current.value = review
        // Ratings are saved as enum names in a HashMap so the saved state holds only strings.
        state[KEY_RATINGS] = HashMap(review.ratings.mapValues { it.value.name })
        state[KEY_NOTE] = review.note
    }

    private companion object {
        const val KEY_CAPTURE = "capture"
        const val KEY_RATINGS = "ratings"
        const val KEY_NOTE = "note"
    }
}
