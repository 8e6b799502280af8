package koeln.becker.nomla.audio

import android.content.Context
import java.io.IOException
import koeln.becker.nomla.mumble.audio.AudioSettings
import koeln.becker.nomla.mumble.audio.DoubleTalkSelfTest
import koeln.becker.nomla.mumble.audio.PcmPlaybackSinkFactory
import koeln.becker.nomla.mumble.audio.SelfTestReading
import koeln.becker.nomla.mumble.audio.capture.PcmCaptureSourceFactory

/**
 * Makes the [DoubleTalkSelfTest] on the reference voice of [SelfTestVoice], with the microphone of
 * [capture], the speaker of [playback] and the user's audio [settings]. Each engine runs once.
 */
class DoubleTalkSelfTestFactory(
    private val context: Context,
    private val capture: PcmCaptureSourceFactory,
    private val playback: PcmPlaybackSinkFactory,
    private val settings: AudioSettings,
) : SelfTestEngineFactory {
    @Throws(IOException::class)
    override fun create(onReading: (SelfTestReading) -> Unit): SelfTestEngine {
        val test = DoubleTalkSelfTest(SelfTestVoice.decode(context), capture, playback, audioConfig(context, settings), onReading)
        return object : SelfTestEngine {
            override val echoCancelled: Boolean
                get() = test.echoCancelled

            override fun start() = test.start()

            override fun stop() = test.stop()

            override fun setAttenuationLimitDb(limitDb: Float) = test.setAttenuationLimitDb(limitDb)
        }
    }
}
