package koeln.becker.nomla.mumble.audio.capture

/**
 * Resamples mono PCM16 from one sample rate to another.
 */
interface Resampler : AutoCloseable {
    /**
     * Resample [inputLength] leading shorts of [input] into [output].
     * @return the number of output shorts written.
     */
    fun resample(input: ShortArray, inputLength: Int, output: ShortArray): Int

    /** Release resources. */
    override fun close()
}
