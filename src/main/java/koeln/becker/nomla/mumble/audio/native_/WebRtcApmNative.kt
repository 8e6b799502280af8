/*
 * Binds WebRtcApmApi to the shared native library. Its init runs load first. Every call after
 * create takes the handle create returned, and that handle stays valid until destroy.
 */
package koeln.becker.nomla.mumble.audio.native_

internal object WebRtcApmNative : WebRtcApmApi {
    init {
        NomlaNativeLibrary.load()
    }

    /**
     * aec3Tuning may be null, so one signature serves calls with and without tuning values.
     */
    external override fun create(
        sampleRate: Int,
        echoCancellation: Boolean,
        noiseSuppression: Boolean,
        noiseSuppressionLevel: Int,
        gainControl: Boolean,
        highPass: Boolean,
        aec3Tuning: FloatArray?,
    ): Long
    external override fun processRender(handle: Long, frame: ShortArray): Int
    external override fun processCapture(handle: Long, frame: ShortArray): Int
    external override fun frameSize(handle: Long): Int
    external override fun lastCaptureLevelDbfs(handle: Long): Float
    /**
     * Takes the out array to fill, sized by the STATISTICS_COUNT constant.
     */
    external override fun getStatistics(handle: Long, out: FloatArray): Int
    external override fun destroy(handle: Long)
}
