package koeln.becker.nomla.diagnostics

import koeln.becker.nomla.mumble.diagnostics.CapturedTrack

/**
 * One lane of the live timeline: either a real [Audio] capture worth
 * rendering a waveform for, or a [Lane] of hypothesis spans to set underneath
 * it.
 */
sealed interface TrackRow {

    /**
     * Only these rows get a play button, a rating and a tappable waveform, all keyed by the
     * track's id.
     */
    class Audio(
        val track: CapturedTrack,
        /** Peaks drawn as the track's waveform. */
        val peaks: FloatArray,
    ) : TrackRow

    /** Interleaved `[start0, end0, …]` spans, labelled by a string resource. */
    class Lane(
        val label: Int, // R.string.*
        val spans: LongArray,
    ) : TrackRow
}
