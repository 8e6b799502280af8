/*
 * Opens a playback sink for a stream and sample rate, or throws AudioInitializationException.
 */
package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.exception.AudioInitializationException

fun interface PcmPlaybackSinkFactory {
    @Throws(AudioInitializationException::class)
    fun open(audioStream: Int, sampleRate: Int): PcmPlaybackSink
}
