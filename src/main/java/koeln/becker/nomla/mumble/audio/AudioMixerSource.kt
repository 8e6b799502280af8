/*
 * Exposes one source's samples, of type T, and their count for AudioMixer.mix.
 */
package koeln.becker.nomla.mumble.audio

interface AudioMixerSource<T> {
    val samples: T
    val numSamples: Int
}
