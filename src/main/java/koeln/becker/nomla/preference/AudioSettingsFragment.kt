package koeln.becker.nomla.preference

import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.audio.MicCheck
import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.mumble.audio.capture.VadMode
import koeln.becker.nomla.mumble.audio.capture.VoiceActivityDetector
import koeln.becker.nomla.mumble.exception.AudioInitializationException
import koeln.becker.nomla.ui.microphoneRequest
import koeln.becker.nomla.util.whileViewStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/**
 * The speaking and audio settings. The voice-activity options show only in voice activity, and of
 * them only the thresholds of the chosen gate ([VadDependents]). The microphone check runs while
 * asked for and this screen is shown, its readings on the input level meter.
 */
class AudioSettingsFragment : NomlaPreferenceFragment(R.xml.settings_audio) {

    private val settings: Settings
        get() = Settings.getInstance(requireContext())

    private val microphone = microphoneRequest { startMicCheck() }

    /** The running microphone check; null while none runs. */
    private var micCheck: MicCheck? = null

    private fun meter(): InputLevelMeterPreference = requireNotNull(findPreference(INPUT_LEVEL_METER))

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        meter().setMessage(getString(R.string.inputLevelMeterIdle))
        requireNotNull(findPreference<Preference>(TEST_MICROPHONE)).setOnPreferenceClickListener {
            if (micCheck == null) microphone.run() else stopMicCheck()
            true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        whileViewStarted {
            settings.changes(Settings.INPUT_METHOD, Settings.VAD_MODE)
                .onStart { emit(Settings.INPUT_METHOD.key) }
                .map { vadDependents() }
                .distinctUntilChanged()
                .collect(::show)
        }
    }

    override fun onPause() {
        stopMicCheck()
        super.onPause()
    }

    /** All false unless the transmit mode is voice activity. */
    private fun vadDependents(): VadDependents {
        val mode = settings.vad.mode.takeIf { settings.transmitMode == TransmitMode.VOICE_ACTIVITY }
        return VadDependents(
            adaptive = mode == VadMode.ADAPTIVE,
            amplitude = mode == VadMode.AMPLITUDE,
            probability = mode == VadMode.PROBABILITY,
        )
    }

    private fun show(dependents: VadDependents) {
        fun showIf(key: String, visible: Boolean) {
            requireNotNull(findPreference<Preference>(key)).isVisible = visible
        }
        showIf(VOICE_ACTIVITY, dependents.adaptive || dependents.amplitude || dependents.probability)
        showIf(Settings.VAD_START.key, dependents.amplitude)
        showIf(Settings.VAD_STOP.key, dependents.amplitude)
        showIf(Settings.DETECTION_THRESHOLD.key, dependents.probability)
        showIf(Settings.VAD_SENSITIVITY.key, dependents.adaptive)
    }

    private fun startMicCheck() {
        val context = requireContext()
        val meter = meter()
        val audio = settings.audio
        // Only the amplitude gate's scores stand for fixed levels, whose distance the meter can show.
        if (audio.vad.mode == VadMode.AMPLITUDE) {
            meter.setHysteresisDb(
                VoiceActivityDetector.scoreToDbfs(audio.vad.startThreshold) -
                    VoiceActivityDetector.scoreToDbfs(audio.vad.stopThreshold),
            )
        }
        val list = listView
        val check = AppContainer.of(context).micCheck(context) { reading ->
            // Readings come on the capture thread; one that comes after the stop is dropped.
            list.post { if (micCheck != null) meter.setReading(reading) }
        }
        try {
            check.start(audio)
        } catch (e: AudioInitializationException) {
            meter.setMessage(getString(R.string.inputLevelMeterUnavailable))
            return
        }
        micCheck = check
    }

    private fun stopMicCheck() {
        val check = micCheck ?: return
        micCheck = null
        check.stop()
        meter().setMessage(getString(R.string.inputLevelMeterIdle))
    }

    private companion object {
        const val VOICE_ACTIVITY = "voiceActivitySettings"
        const val INPUT_LEVEL_METER = "inputLevelMeter"
        const val TEST_MICROPHONE = "audioTestMicrophone"
    }
}
