package koeln.becker.nomla.mumble.audio.native_

/**
 * SpeexDSP's jitter buffer in nomla_native. Touching this object first loads the library, before
 * any external method is bound.
 */
internal object SpeexJitterNative : SpeexJitterApi {
    init {
        NomlaNativeLibrary.load()
    }

    external override fun init(stepSize: Int): Long
    external override fun destroy(handle: Long)
    external override fun put(handle: Long, data: ByteArray?, len: Int, timestamp: Int, span: Int, sequence: Int, userData: Int)
    external override fun get(handle: Long, out: ByteArray, desiredSpan: Int, meta: IntArray): Int
    external override fun tick(handle: Long)
    external override fun updateDelay(handle: Long): Int
    external override fun pointerTimestamp(handle: Long): Int
    external override fun ctl(handle: Long, request: Int, value: IntArray): Int
}
