/*
 * Builds the audio panel bottom sheet. onViewCreated reads the connected session's audio controls
 * once, fills the device group from them, and binds the echo, noise and transmit controls so that
 * each change is written to the Settings. The microphone check goes through the microphone
 * request, which leads to startMicCheck; that gets a MicCheck from AppContainer and posts each
 * reading to the main thread. stopMicCheck clears micCheck before stopping the check, so readings
 * posted late are dropped, and then resets the panel with showIdle. binding is null outside the
 * view's lifetime, so every method that touches views returns early without it.
 */
package koeln.becker.nomla.channel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.audio.AudioDeviceLabels
import koeln.becker.nomla.audio.DoubleTalkTestSheet
import koeln.becker.nomla.audio.MicCheck
import koeln.becker.nomla.databinding.BottomSheetAudioPanelBinding
import koeln.becker.nomla.databinding.ItemAudioDeviceBinding
import koeln.becker.nomla.mumble.AudioControls
import koeln.becker.nomla.mumble.audio.MeterReading
import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.mumble.audio.capture.EchoCancellationMode
import koeln.becker.nomla.mumble.audio.capture.NoiseSuppressionMode
import koeln.becker.nomla.mumble.exception.AudioInitializationException
import koeln.becker.nomla.preference.MeterScaleText
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.ui.microphoneRequest

/** The hold zone the meter shows below the threshold, as the settings' meter does by default. */
private const val HYSTERESIS_DB = 6f

/**
 * The audio panel of the control bar, a bottom sheet: the output device of the connected session,
 * and echo cancellation, noise suppression and the transmit mode, stored in the [Settings], which
 * the live session follows. The microphone check ([MicCheck]) shows the level on the meter and
 * whether the voice would go out; it stops with the sheet. It opens the [DoubleTalkTestSheet].
 */
class AudioPanelSheet : BottomSheetDialogFragment() {

    /**
     * Looked up on each use rather than held; requireContext throws while the sheet is not
     * attached.
     */
    private val settings: Settings
        get() = Settings.getInstance(requireContext())

    /**
     * Built with the fragment and given startMicCheck; the toggle button reaches it through
     * microphone.run().
     */
    private val microphone = microphoneRequest { startMicCheck() }

    /**
     * Set in onCreateView and cleared in onDestroyView. Posted readings can arrive after the view
     * is gone, which is why each view method checks it.
     */
    private var binding: BottomSheetAudioPanelBinding? = null

    /** The running microphone check. */
    private var micCheck: MicCheck? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        BottomSheetAudioPanelBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = binding ?: return
        // Null while no session is connected: the device list is then hidden and the echo switch
        // falls back to the stored setting.
        val audio = SessionManager.get(requireContext()).connected?.audio
        showDevices(binding, audio)
        // With a session, the switch shows what the live audio does; without one, any stored mode
        // other than NONE counts as on.
        binding.audioPanelEcho.isChecked =
            audio?.isEchoCancellationEnabled ?: (settings.echoCancellation != EchoCancellationMode.NONE)
        // Only WEBRTC or NONE is written from here.
        binding.audioPanelEcho.setOnCheckedChangeListener { _, on ->
            settings.echoCancellation = if (on) EchoCancellationMode.WEBRTC else EchoCancellationMode.NONE
        }

        // Each noise mode maps to its button id. getValue on the next line throws for a stored
        // mode that has no entry, so every NoiseSuppressionMode needs a button here.
        val noise = mapOf(
            NoiseSuppressionMode.NONE to R.id.audio_panel_noise_none,
            NoiseSuppressionMode.SPEEX to R.id.audio_panel_noise_speex,
            NoiseSuppressionMode.RNNOISE to R.id.audio_panel_noise_rnnoise,
        )
        binding.audioPanelNoise.check(noise.getValue(settings.noiseSuppression))
        // Only the checked event stores a mode, so one switch between buttons writes once and
        // ignores the unchecked event of the old button. first throws if the id is not in the map.
        binding.audioPanelNoise.addOnButtonCheckedListener { _, id, checked ->
            if (checked) settings.noiseSuppression = noise.entries.first { it.value == id }.key
        }
        val transmit = mapOf(
            TransmitMode.PUSH_TO_TALK to R.id.audio_panel_transmit_ptt,
            TransmitMode.VOICE_ACTIVITY to R.id.audio_panel_transmit_voice,
            TransmitMode.CONTINUOUS to R.id.audio_panel_transmit_continuous,
        )
        // Same scheme as the noise buttons, keyed by TransmitMode.
        binding.audioPanelTransmit.check(transmit.getValue(settings.transmitMode))
        binding.audioPanelTransmit.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            settings.transmitMode = transmit.entries.first { it.value == id }.key
            // Refreshes the state line for the new mode. With voice activity and no reading the
            // line is cleared until the next reading arrives.
            showTransmitState(null)
        }

        // A different hint is shown while a session is connected.
        binding.audioPanelMicHint.setText(if (audio != null) R.string.mic_check_connected else R.string.mic_check_hint)
        // With no running check, the tap goes through the microphone request; with one running,
        // the tap stops it.
        binding.audioPanelMicToggle.setOnClickListener { if (micCheck == null) microphone.run() else stopMicCheck() }
        binding.audioPanelDoubleTalk.setOnClickListener {
            // The test needs the microphone for itself.
            stopMicCheck()
            // DOUBLE_TALK_TEST is the tag of the child sheet.
            DoubleTalkTestSheet().show(childFragmentManager, DOUBLE_TALK_TEST)
        }
        // Puts the meter, caption, toggle text and transmit line into the not-running state.
        showIdle()
    }

    override fun onStop() {
        // Ends capture and playback as soon as the sheet is no longer visible, before
        // super.onStop.
        stopMicCheck()
        super.onStop()
    }

    override fun onDestroyView() {
        // From here on, posted readings and showTransmitState find no binding and do nothing.
        binding = null
        super.onDestroyView()
    }

    /** The automatic choice, showing the device in use, then the devices of [audio]; none while not connected. */
    private fun showDevices(binding: BottomSheetAudioPanelBinding, audio: AudioControls?) {
        val group = binding.audioPanelDevices
        // The device group is shown only with a connected session.
        group.isVisible = audio != null
        if (audio == null) {
            binding.audioPanelDevicesLabel.setText(R.string.audio_device_not_connected)
            return
        }
        // The automatic entry names the active device when there is one, through the formatted
        // automatic_current string; otherwise it shows the plain automatic text.
        val automatic = device(group, audio.activeDevice?.let {
            getString(R.string.audio_device_automatic_current, AudioDeviceLabels.label(resources, it))
        } ?: getString(R.string.audio_device_automatic)) { audio.selectAutomaticDevice() }
        // The device list is read once, from its current value; the panel does not follow later
        // changes to the list.
        for (device in audio.devices.value) {
            device(group, AudioDeviceLabels.label(resources, device)) { audio.selectDevice(device.id) }
        }
        // The automatic entry is checked on opening, whichever device was picked before.
        group.check(automatic.id)
    }

    /** Adds a choice of device to [group], which does [select] when tapped. */
    private fun device(group: ViewGroup, label: String, select: () -> Unit): View =
        ItemAudioDeviceBinding.inflate(layoutInflater, group, true).root.apply {
            // Each inflated item shares the layout's id, so a fresh id is needed for group.check
            // to tell the entries apart.
            id = View.generateViewId()
            text = label
            setOnClickListener { select() }
        }

    private fun startMicCheck() {
        val binding = binding ?: return
        val context = requireContext()
        val root = binding.root
        // The reading callback runs on the capture thread, which is why it posts to the root view.
        val check = AppContainer.of(context).micCheck(context) { reading ->
            // Readings come on the capture thread; one that comes after the stop is dropped.
            root.post { if (micCheck != null) show(reading) }
        }
        // If the start fails, the caption says the meter is unavailable and micCheck stays null,
        // so the toggle still offers to start.
        try {
            check.start(settings.audio)
        } catch (e: AudioInitializationException) {
            binding.audioPanelMeterCaption.setText(R.string.inputLevelMeterUnavailable)
            return
        }
        // Set only after a successful start; the posted readings check this field.
        micCheck = check
        binding.audioPanelMicToggle.setText(R.string.mic_check_stop)
    }

    private fun stopMicCheck() {
        val check = micCheck ?: return
        // Cleared before stop, so readings already posted find null and are dropped.
        micCheck = null
        check.stop()
        showIdle()
    }

    private fun showIdle() {
        val binding = binding ?: return
        // A null reading empties the meter.
        binding.audioPanelMeter.show(null, HYSTERESIS_DB)
        binding.audioPanelMeterCaption.setText(R.string.inputLevelMeterIdle)
        binding.audioPanelMicToggle.setText(R.string.mic_check_start)
        showTransmitState(null)
    }

    private fun show(reading: MeterReading) {
        val binding = binding ?: return
        binding.audioPanelMeter.show(reading, HYSTERESIS_DB)
        // The caption text for the reading comes from MeterScaleText.
        binding.audioPanelMeterCaption.text = MeterScaleText.caption(requireContext(), reading)
        showTransmitState(reading)
    }

    /** When the voice goes out in the chosen mode; with voice activity, whether [reading] would. */
    private fun showTransmitState(reading: MeterReading?) {
        // The safe call does nothing once the view is gone.
        binding?.audioPanelTransmitState?.text = when (settings.transmitMode) {
            TransmitMode.PUSH_TO_TALK -> getString(R.string.mic_check_ptt)
            TransmitMode.CONTINUOUS -> getString(R.string.mic_check_continuous)
            TransmitMode.VOICE_ACTIVITY -> when {
                // With voice activity and no reading, the line is cleared.
                reading == null -> null
                // A reading in its hold after voice still counts as transmitting.
                reading.voice || reading.holding -> getString(R.string.mic_check_would_transmit)
                else -> getString(R.string.mic_check_would_not_transmit)
            }
        }
    }

    private companion object {
        const val DOUBLE_TALK_TEST = "double_talk_test"
    }
}
