package koeln.becker.nomla.mumble.audio

/**
 * An [AudioMixer] that sums float sources and clips the result into 16-bit samples.
 */
class BasicClippingShortMixer : AudioMixer<FloatArray, ShortArray> {
    override fun mix(sources: List<AudioMixerSource<FloatArray>>, buffer: ShortArray, bufferOffset: Int, bufferLength: Int) {
        for (i in 0 until bufferLength) {
            var mix = 0f

            for (s in sources.indices) {
                // Every source must hold at least bufferLength samples, read from index 0.
                mix += sources[s].samples[i]
            }

            // Clipped before scaling: 0.7 + 0.6 = 1.3 becomes 32767, and -1 gives -32767, never
            // -32768.
            buffer[i + bufferOffset] = (mix.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
        }
    }
}
