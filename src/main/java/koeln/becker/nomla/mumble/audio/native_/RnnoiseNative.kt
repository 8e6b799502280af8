/*
 * Binds RnnoiseApi to the shared native library. Its init runs load first.
 */
package koeln.becker.nomla.mumble.audio.native_

internal object RnnoiseNative : RnnoiseApi {
    /**
     * Frame length in samples. At 48 kHz, 480 samples make 10 ms.
     */
    const val FRAME_SIZE = 480

    init {
        NomlaNativeLibrary.load()
    }

    external override fun create(): Long
    external override fun destroy(handle: Long)
    external override fun processFrame(handle: Long, frame: ShortArray): Float
}
