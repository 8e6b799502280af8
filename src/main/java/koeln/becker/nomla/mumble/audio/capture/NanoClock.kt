package koeln.becker.nomla.mumble.audio.capture

/**
 * Monotonic nanosecond clock, injectable so callers can supply a controllable clock.
 */
fun interface NanoClock {
    /**
     * Only differences between two readings are meaningful, as with System.nanoTime.
     */
    fun nanoTime(): Long
}
