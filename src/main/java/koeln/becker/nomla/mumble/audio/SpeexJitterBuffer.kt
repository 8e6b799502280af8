package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.audio.native_.NativeHandle
import koeln.becker.nomla.mumble.audio.native_.SpeexJitterApi
import koeln.becker.nomla.mumble.audio.native_.SpeexJitterNative
import koeln.becker.nomla.mumble.exception.NativeAudioException

/** Jitter buffer result meta slots. */
private const val META_LENGTH = 0

private const val META_USER_DATA = 4

/**
 * Must exceed the highest slot index, META_USER_DATA, so every slot fits.
 */
private const val META_SIZE = 5 // result int[] length

/** speex_jitter.h: the status of a successful get, and the two requests used here. */
private const val JITTER_BUFFER_OK = 0
private const val JITTER_BUFFER_SET_MARGIN = 0
private const val JITTER_BUFFER_GET_AVAILABLE_COUNT = 3

/**
 * SpeexDSP's jitter buffer: packets go in with a timestamp and span in samples (of the step size
 * it was created with) and come out in timestamp order, one [tick] per step played. Not
 * thread-safe.
 */
internal class SpeexJitterBuffer @Throws(NativeAudioException::class) constructor(
    stepSize: Int,
    private val api: SpeexJitterApi = SpeexJitterNative,
) : AutoCloseable {
    private val handle = NativeHandle({ api.init(stepSize) }, api::destroy)

    init {
        if (handle.value == 0L) throw NativeAudioException("Speex jitter buffer could not be created")
    }

    private val meta = IntArray(META_SIZE)
    private val value = IntArray(1)

    /** The length of the packet the last successful [get] returned. */
    val length: Int
        get() = meta[META_LENGTH]

    /** The user data of the packet the last successful [get] returned. */
    val userData: Int
        get() = meta[META_USER_DATA]

    /** The timestamp of the next step to be played; 0 until anything was played. */
    val pointerTimestamp: Int
        get() = api.pointerTimestamp(handle.value)

    /** How many packets wait in the buffer. */
    val availableCount: Int
        get() = ctl(JITTER_BUFFER_GET_AVAILABLE_COUNT, 0)

    /** Packets may arrive this many samples late before they are dropped. */
    fun setMargin(samples: Int) {
        ctl(JITTER_BUFFER_SET_MARGIN, samples)
    }

    fun put(data: ByteArray, timestamp: Int, span: Int, sequence: Int, userData: Int) =
        api.put(handle.value, data, data.size, timestamp, span, sequence, userData)

    /** Copies the packet due for the next [desiredSpan] samples into [out]; false when there is none. */
    fun get(out: ByteArray, desiredSpan: Int): Boolean =
        api.get(handle.value, out, desiredSpan, meta) == JITTER_BUFFER_OK

    /** One step was played. */
    fun tick() = api.tick(handle.value)

    /** Nothing was due: lets the buffer adjust its delay. */
    fun updateDelay() {
        api.updateDelay(handle.value)
    }

    override fun close() = handle.close()

    private fun ctl(request: Int, argument: Int): Int {
        value[0] = argument
        api.ctl(handle.value, request, value)
        return value[0]
    }
}
