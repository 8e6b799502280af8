package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.diagnostics.PlaybackTaps
import koeln.becker.nomla.mumble.util.NomlaLog

/** Log tag for playback mixing. */
private const val TAG = "PlaybackMix"

/**
 * The talkers being played: each mix asks every [AudioOutputSpeech] for its samples, drops those
 * whose speech ended and sums the rest with clipping. Used under the playback lock only.
 */
internal class PlaybackMix(private val taps: PlaybackTaps?) {
    private val speeches = ArrayList<AudioOutputSpeech>()
    private val sources = ArrayList<AudioMixerSource<FloatArray>>()
    private val mixer = BasicClippingShortMixer()

    fun add(speech: AudioOutputSpeech) {
        speeches += speech
    }

    /** Hands every talker to [onEach] and forgets them all. */
    fun clear(onEach: (AudioOutputSpeech) -> Unit) {
        speeches.forEach(onEach)
        speeches.clear()
    }

    /**
     * Mixes [length] samples of every talker into [buffer] from [offset]; a talker whose speech
     * ended goes to [onEnded] instead. Returns whether any talker was mixed; the buffer is left
     * untouched when none was.
     */
    fun mixInto(buffer: ShortArray, offset: Int, length: Int, onEnded: (AudioOutputSpeech) -> Unit): Boolean {
        sources.clear()
        val talkers = speeches.iterator()
        while (talkers.hasNext()) {
            val speech = talkers.next()
            if (speech.needSamples(length)) {
                sources += speech
                taps?.onSpeaker(speech)
            } else {
                talkers.remove()
                NomlaLog.v(TAG, "Session ${speech.session} stopped talking")
                onEnded(speech)
            }
        }
        if (sources.isEmpty()) return false
        mixer.mix(sources, buffer, offset, length)
        return true
    }
}
