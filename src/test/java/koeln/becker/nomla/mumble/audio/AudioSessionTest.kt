package koeln.becker.nomla.mumble.audio

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import koeln.becker.nomla.mumble.audio.TestAudio.FRAME
import koeln.becker.nomla.mumble.audio.TestAudio.await
import koeln.becker.nomla.mumble.audio.routing.AndroidCommunicationDevices
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.net.ConnectionParams
import koeln.becker.nomla.mumble.net.NomlaConnection
import koeln.becker.nomla.mumble.net.UdpAudioCodec
import koeln.becker.nomla.mumble.net.UdpProtocol
import koeln.becker.nomla.mumble.net.VoicePacket
import koeln.becker.nomla.mumble.session.AudioSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** AudioSession as NomlaSession makes it, on Robolectric's AudioManager and microphone. */
@RunWith(RobolectricTestRunner::class)
class AudioSessionTest {
    private val audioManager = checkNotNull(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java))
    private val main = Handler(Looper.getMainLooper())
    private val packets = CopyOnWriteArrayList<VoicePacket>()
    /**
     * Name and value pairs from the session's event callback.
     */
    private val events = mutableListOf<Pair<String, String>>()
    /**
     * How often the session reported that a route was refused.
     */
    private var refused = 0

    private val session = AudioSession(
        TestAudio.host(object : AudioHandler.AudioEncodeListener {
            override fun onAudioEncoded(data: ByteArray, length: Int) {
                packets += UdpAudioCodec.decode(UdpProtocol.PROTOBUF, data, length)!!
            }

            override fun onTalkingStateChanged(talking: Boolean) = Unit
        }),
        DefaultAudioHandlerFactory,
        AndroidCommunicationDevices(audioManager, main) {},
        main,
        AudioSettings(transmitMode = TransmitMode.PUSH_TO_TALK),
        object : AudioSession.Listener {
            override fun onRouteRefused() {
                refused++
            }

            // Any audio failure fails the test at once with its message.
            override fun onAudioFailed(message: String) = throw AssertionError(message)
        },
        { name, value -> events += name to value },
    )

    @After
    fun release() {
        session.release()
        ShadowAudioRecord.clearSource()
        // Unlocks the shadow's communication device so a lock set in one test does not hold in the
        // next.
        shadowOf(audioManager).lockCommunicationDevice(false)
    }

    @Test
    fun pushToTalkSendsOnlyWhileTalking() {
        // The microphone plays a tone the whole time, so only push-to-talk decides what is sent.
        TestAudio.microphone { i -> TestAudio.tone(440.0, 4000.0, FRAME, i * FRAME) }
        val connection = NomlaConnection(
            ConnectionParams(Server(-1, "test", "127.0.0.1", 1, "me", null)),
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NomlaConnection.Listener::class.java)) { _, _, _ -> null }
                as NomlaConnection.Listener,
        ) {}
        session.start(TestAudio.params(session.inputMode), connection)
        // 300 ms of tone without isTalking set must yield no packet.
        Thread.sleep(300)
        assertTrue(packets.isEmpty())

        session.isTalking = true
        await("packets while talking") { packets.size >= 5 }
        session.isTalking = false
        await("the last packet") { packets.any { it.isTerminator } }
        // A further 200 ms, so any packet sent after the terminator would show up before the
        // checks.
        Thread.sleep(200)
        assertTrue(packets.last().isTerminator)
        assertEquals(1, packets.count { it.isTerminator })
        connection.disconnect()
    }

    @Test
    fun choosingADeviceRoutesToIt() {
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 1)
        val wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 2)
        shadowOf(audioManager).setAvailableCommunicationDevices(listOf(speaker, wired))
        // With the default route engaged, echo cancellation is on.
        session.engageRoute()
        assertTrue(session.isEchoCancellationEnabled)

        session.router.choose(wired.id)
        // The choice takes effect on the main looper, so it runs before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(wired, audioManager.communicationDevice)
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, session.route.value)
        assertEquals(wired.id, session.activeDevice?.id)
        assertTrue("route_changed" to AudioDeviceInfo.TYPE_WIRED_HEADSET.toString() in events)
        // A headset needs no echo canceller.
        assertFalse(session.isEchoCancellationEnabled)

        // With the device locked, the shadow refuses any change: choosing the speaker is reported
        // once through onRouteRefused and the headset stays in use.
        shadowOf(audioManager).lockCommunicationDevice(true)
        session.router.choose(speaker.id)
        assertEquals(1, refused)
        assertEquals(wired, audioManager.communicationDevice)
    }

    /** A device of [type] whose id is [id] (Robolectric gives every device id 0). */
    private fun device(type: Int, id: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
        // Sets the id through the device's port handle, the field the id is read from.
        val port = ReflectionHelpers.getField<Any>(it, "mPort")
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
    }
}
