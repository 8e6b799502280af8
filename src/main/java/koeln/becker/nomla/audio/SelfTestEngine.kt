package koeln.becker.nomla.audio

import koeln.becker.nomla.mumble.exception.AudioInitializationException

/** A running loopback meter session for the self-test. */
interface SelfTestEngine {
    /** Whether the microphone path is echo-cancelled. */
    val echoCancelled: Boolean

    /** Starts the session. */
    @Throws(AudioInitializationException::class)
    fun start()

    /** Stops the session. */
    fun stop()

    /** Forwards an attenuation ceiling, in dB, to the session. */
    fun setAttenuationLimitDb(limitDb: Float)
}
