package koeln.becker.nomla.mumble.diagnostics

/**
 * The result of [RecordingController.startRecording].
 *
 * [Started] means: the server flag is set, the recording runs, and the recording state now
 * shows it. [Refused] carries the reason the recording did not start.
 */
sealed interface RecordingStart {
    /**
     * When returned, the state is already Recording.
     */
    data object Started : RecordingStart

    /**
     * An OUT_OF_MEMORY refusal may already have cleared a finished capture; other refusals change
     * nothing.
     */
    data class Refused(val reason: RecordingRefusal) : RecordingStart
}
