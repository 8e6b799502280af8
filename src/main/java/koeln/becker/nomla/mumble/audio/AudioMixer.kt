/*
 * Declares a mixer, generic over source sample type T and output buffer type U.
 */
package koeln.becker.nomla.mumble.audio

interface AudioMixer<T, U> {
    fun mix(
        sources: List<AudioMixerSource<T>>,
        buffer: U,
        bufferOffset: Int,
        bufferLength: Int,
    )
}
