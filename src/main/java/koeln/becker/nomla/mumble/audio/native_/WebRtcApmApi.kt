package koeln.becker.nomla.mumble.audio.native_

/**
 * Thin wrapper around the WebRTC APM native library. A handle encapsulates both the capture
 * pipeline (AEC + APM) and the render pipeline (AEC render-analysis) — AEC must see a render
 * (loopback / far-end) frame before the matching capture (near-end) frame is processed.
 */
interface WebRtcApmApi {
    /**
     * @param aec3Tuning optional EchoCanceller3 tuning values, may be null.
     * @return native handle
     */
    fun create(
        sampleRate: Int,
        echoCancellation: Boolean,
        noiseSuppression: Boolean,
        noiseSuppressionLevel: Int,
        gainControl: Boolean,
        highPass: Boolean,
        aec3Tuning: FloatArray?,
    ): Long
    /** @return APM error code (0 = ok) */
    fun processRender(handle: Long, frame: ShortArray): Int
    /** @return APM error code (0 = ok) */
    fun processCapture(handle: Long, frame: ShortArray): Int
    /** @return samples per channel this pipeline operates on */
    fun frameSize(handle: Long): Int
    /** @return capture output level in dBFS */
    fun lastCaptureLevelDbfs(handle: Long): Float
    /**
     * Fills [out] with APM statistics ([STATISTICS_COUNT] values).
     * @return number of values written
     */
    fun getStatistics(handle: Long, out: FloatArray): Int
    /**
     * After destroy, the handle must not be passed to any other method here.
     */
    fun destroy(handle: Long)

    /**
     * Kept on the interface so callers can size the getStatistics buffer,
     * FloatArray(STATISTICS_COUNT), without a native call.
     */
    companion object {
        /** Fixed length of the statistics array the native getter fills (see above). */
        const val STATISTICS_COUNT = 6
    }
}
