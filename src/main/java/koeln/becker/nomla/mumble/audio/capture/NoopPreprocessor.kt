package koeln.becker.nomla.mumble.audio.capture

/** A preprocessor that leaves frames untouched and reports no speech probability. */
internal object NoopPreprocessor : CapturePreprocessor {
    /**
     * Returning null means no detector result, the same null that InputMode.shouldTransmit
     * accepts.
     */
    override fun process(frame: ShortArray): Float? = null

    override fun release() {}
}
