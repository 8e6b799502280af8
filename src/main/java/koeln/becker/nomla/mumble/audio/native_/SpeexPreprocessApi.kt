/*
 * Handle-based preprocessor calls. init fixes the frame size and sample rate, then run handles
 * each frame.
 */
package koeln.becker.nomla.mumble.audio.native_

interface SpeexPreprocessApi {
    fun init(frameSize: Int, sampleRate: Int): Long
    fun destroy(state: Long)
    fun run(state: Long, frame: ShortArray): Int
    fun ctlInt(state: Long, request: Int, value: IntArray): Int
}
