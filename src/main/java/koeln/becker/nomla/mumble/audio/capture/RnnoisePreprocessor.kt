package koeln.becker.nomla.mumble.audio.capture

import koeln.becker.nomla.mumble.audio.native_.NativeHandle
import koeln.becker.nomla.mumble.audio.native_.RnnoiseApi
import koeln.becker.nomla.mumble.audio.native_.RnnoiseNative
import koeln.becker.nomla.mumble.exception.NativeAudioException
import kotlin.math.pow
import kotlin.math.roundToInt

private const val WHAT = "the rnnoise denoiser"

/** dB per decade of amplitude. */
private const val AMPLITUDE_DB_PER_DECADE = 20f

/**
 * The RNNoise denoiser on 480-sample (10 ms at 48 kHz) frames; reports RNNoise's speech
 * probability. [attenuationLimitDb] bounds how far it may lower the signal by mixing the
 * untouched frame back in.
 */
class RnnoisePreprocessor @Throws(NativeAudioException::class) constructor(
    attenuationLimitDb: Float = UNLIMITED,
    private val api: RnnoiseApi = RnnoiseNative,
) : CapturePreprocessor {
    private val handle = NativeHandle(api::create, api::destroy)

    init {
        if (handle.value == 0L) throw NativeAudioException("could not create $WHAT")
    }

    /** How far the output may fall below the input, dB; [UNLIMITED] mixes nothing back. */
    var attenuationLimitDb: Float = attenuationLimitDb

    private val dry = ShortArray(RnnoiseNative.FRAME_SIZE)

    override fun process(frame: ShortArray): Float? {
        val limit = attenuationLimitDb
        val dryShare = if (limit.isInfinite()) 0f else 10f.pow(-limit / AMPLITUDE_DB_PER_DECADE)
        if (dryShare > 0f) frame.copyInto(dry)
        val probability = api.processFrame(handle.value, frame)
        if (dryShare > 0f) {
            for (i in frame.indices) {
                val mixed = frame[i] * (1f - dryShare) + dry[i] * dryShare
                frame[i] = mixed.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
        }
        return probability
    }

    override fun release() = handle.close()

    companion object {
        /** No limit: RNNoise removes all it can. */
        const val UNLIMITED: Float = Float.POSITIVE_INFINITY
    }
}
