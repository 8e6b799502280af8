package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.audio.capture.CaptureState
import koeln.becker.nomla.mumble.exception.AudioException

/**
 * Creates a [ManagedAudio] for the given host, configuration and session parameters.
 */
interface AudioHandlerFactory {
    /**
     * Declared so Java callers must catch AudioException when creation fails.
     */
    @Throws(AudioException::class)
    fun create(
        host: AudioHost,
        config: AudioConfig,
        params: AudioSessionParams,
        onCaptureState: (CaptureState) -> Unit,
    ): ManagedAudio
}
