package koeln.becker.nomla.mumble.audio.native_

interface OpusDecoderApi {
    fun create(sampleRate: Int, channels: Int, error: IntArray): Long
    fun destroy(state: Long)
    /**
     * Returns samples per channel decoded, or a negative Opus error code. A null [data] asks
     * Opus to conceal a lost packet.
     */
    fun decodeFloat(state: Long, data: ByteArray?, offset: Int, len: Int, out: FloatArray, frameSize: Int, decodeFec: Int): Int
    fun packetGetNbFrames(packet: ByteArray, len: Int): Int
    fun packetGetSamplesPerFrame(packet: ByteArray, sampleRate: Int): Int
}
