package koeln.becker.nomla.mumble.audio.native_

/**
 * SpeexDSP's preprocessor (denoiser and voice detector) in nomla_native. Touching this object
 * first loads the library, before any external method is bound.
 */
internal object SpeexPreprocessNative : SpeexPreprocessApi {
    init {
        NomlaNativeLibrary.load()
    }

    external override fun init(frameSize: Int, sampleRate: Int): Long
    external override fun destroy(state: Long)
    external override fun run(state: Long, frame: ShortArray): Int
    external override fun ctlInt(state: Long, request: Int, value: IntArray): Int
}
