package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.exception.NativeAudioException

/**
 * Decodes [length] bytes of [input] starting at [offset] into float samples in [output].
 */
interface Decoder : AutoCloseable {
    /**
     * Declared so Java callers must handle NativeAudioException when native decoding fails.
     */
    @Throws(NativeAudioException::class)
    fun decodeFloat(input: ByteArray?, offset: Int, length: Int, output: FloatArray, frameSize: Int): Int
}
