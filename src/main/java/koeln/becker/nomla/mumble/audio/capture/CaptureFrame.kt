package koeln.becker.nomla.mumble.audio.capture

/**
 * A mutable microphone frame; valid samples begin at index zero.
 */
class CaptureFrame(val samples: ShortArray) {
    /** Number of valid mono samples at the front of [samples]. */
    var length: Int = 0
        /**
         * Setters are module-internal, so other modules can read these fields but never write
         * them.
         */
        internal set

    /** Outbound-transmit verdict for this frame. */
    var transmit: Boolean = false
        internal set

    /** Voiced probability from the configured mic VAD, if one produced it. */
    var probability: Float? = null
        internal set
}
