package koeln.becker.nomla.mumble.audio

import android.media.AudioTrack
import koeln.becker.nomla.mumble.audio.capture.InputMode
import koeln.becker.nomla.mumble.model.TalkState
import koeln.becker.nomla.mumble.model.UserState
import koeln.becker.nomla.mumble.net.NomlaUdpMessageType
import koeln.becker.nomla.mumble.net.UdpProtocol
import koeln.becker.nomla.mumble.util.NomlaLogger
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Generated voice for the audio tests, and Robolectric's microphone and speaker in real time. */
object TestAudio {
    const val RATE = 48_000
    const val FRAME = 480

    /** [samples] of a sine at [hz], continuing a tone that began [start] samples earlier. */
    fun tone(hz: Double, amplitude: Double, samples: Int, start: Int = 0) =
        ShortArray(samples) { (amplitude * sin(2 * PI * hz * (start + it) / RATE)).roundToInt().toShort() }

    /** The amplitude of [hz] in [pcm] (Goertzel). */
    fun amplitude(pcm: ShortArray, hz: Double): Double {
        val coefficient = 2 * cos(2 * PI * hz / RATE)
        var s1 = 0.0
        var s2 = 0.0
        for (sample in pcm) {
            val s = sample + coefficient * s1 - s2
            s2 = s1
            s1 = s
        }
        return 2 * sqrt(s1 * s1 + s2 * s2 - coefficient * s1 * s2) / pcm.size
    }

    /** Every AudioRecord reads the frames [frame] gives by their index, one each 10 ms. */
    fun microphone(frame: (index: Int) -> ShortArray) {
        var index = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                Thread.sleep(FRAME_MS)
                frame(index++).copyInto(data, offset, 0, size)
                return size
            }
        })
    }

    /** The host of an AudioHandler reporting to [encode] and, for other talkers, to [talk]. */
    fun host(
        encode: AudioHandler.AudioEncodeListener,
        talk: (session: Int, state: TalkState) -> Unit = { _, _ -> },
        users: List<UserState> = emptyList(),
    ) = AudioHost(RuntimeEnvironment.getApplication(), logger, encode, object : AudioOutput.AudioOutputListener {
        override fun onTalkStateUpdated(session: Int, state: TalkState) = talk(session, state)
        override val playbackParams = PlaybackParams.of(users)
    })

    fun params(mode: InputMode) = AudioSessionParams(SELF, MAX_BANDWIDTH, NomlaUdpMessageType.UDPVoiceOpus, 0, mode, UdpProtocol.PROTOBUF)

    /** Waits up to [seconds] for [done]. */
    fun await(what: String, seconds: Int = 5, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1_000L
        while (!done()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(FRAME_MS)
        }
    }

    private const val FRAME_MS = 10L
    private const val MAX_BANDWIDTH = 72_000
    private val SELF = UserState(1, "me", 0)

    private val logger = object : NomlaLogger {
        override fun logInfo(message: String) = Unit
        override fun logWarning(message: String) = Unit
        override fun logError(message: String) = Unit
    }
}

/** Robolectric's AudioTrack, whose writes take as long as the samples play and are kept in [played]. */
@Implements(AudioTrack::class)
class PlayingAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, isBlocking: Boolean): Int {
        synchronized(played) { for (i in offset until offset + size) played += data[i] }
        Thread.sleep(size * 1_000L / TestAudio.RATE)
        return size
    }

    companion object {
        val played = ArrayList<Short>()
    }
}
