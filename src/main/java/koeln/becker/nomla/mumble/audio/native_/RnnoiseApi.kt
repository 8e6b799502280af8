/*
 * Handle-based RNNoise calls: create, then processFrame per frame, then destroy.
 */
package koeln.becker.nomla.mumble.audio.native_

interface RnnoiseApi {
    fun create(): Long
    fun destroy(handle: Long)
    fun processFrame(handle: Long, frame: ShortArray): Float
}
