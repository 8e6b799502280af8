package koeln.becker.nomla.mumble.audio.capture

import koeln.becker.nomla.mumble.exception.AudioInitializationException

/**
 * Builds a [PcmCaptureSource] from a [CaptureRequest].
 */
interface PcmCaptureSourceFactory {
    /**
     * Build a [PcmCaptureSource] for [request].
     */
    @Throws(AudioInitializationException::class)
    fun open(request: CaptureRequest): PcmCaptureSource
}
