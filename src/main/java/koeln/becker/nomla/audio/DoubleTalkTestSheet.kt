package koeln.becker.nomla.audio

import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.io.IOException

import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.databinding.BottomSheetDoubleTalkTestBinding
import koeln.becker.nomla.mumble.audio.AudioSettings
import koeln.becker.nomla.mumble.audio.SelfTestPhase
import koeln.becker.nomla.mumble.audio.SelfTestReading
import koeln.becker.nomla.mumble.audio.capture.NoiseSuppressionMode
import koeln.becker.nomla.mumble.audio.capture.RnnoisePreprocessor
import koeln.becker.nomla.mumble.exception.AudioInitializationException
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.ui.onValueChosen

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.roundToInt

/**
 * The double-talk self test as a bottom sheet, over [DoubleTalkSelfTestFactory]: the reference voice
 * plays while the microphone runs through the user's capture chain and voice detector. While the
 * test listens the user keeps quiet, and the sheet shows how much of the voice the detector heard
 * and how often it opened on the pauses; then the user talks over the voice, and the meter and the
 * lamp show whether the voice gets through. With RNNoise, the strength slider acts on the running
 * test while it is dragged and is stored when it is let go. The test stops with the sheet.
 */
class DoubleTalkTestSheet : BottomSheetDialogFragment() {

    private val settings: Settings
        get() = Settings.getInstance(requireContext())

    private val main = Handler(Looper.getMainLooper())

    private var binding: BottomSheetDoubleTalkTestBinding? = null

    /** The running test, from its start until [stop]. */
    private var engine: SelfTestEngine? = null

    /** The start on its way: the voice is decoded off the main thread. */
    private var starting: Job? = null

    /** Bumped by each start and stop, so that readings still queued from an earlier run are dropped. */
    private var run = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        BottomSheetDoubleTalkTestBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = binding ?: return
        val noise = settings.noiseSuppression
        val names = resources.getStringArray(R.array.noiseSuppressionNames)
        val index = resources.getStringArray(R.array.noiseSuppressionValues).indexOf(noise.preferenceValue)
        binding.doubleTalkMethod.text = getString(R.string.double_talk_method, names[index])
        binding.doubleTalkToggle.setOnClickListener { if (engine == null && starting == null) start() else stop() }
        binding.doubleTalkRetry.setOnClickListener {
            stop()
            start()
        }

        binding.doubleTalkStrengthRow.isVisible = noise == NoiseSuppressionMode.RNNOISE
        val strength = binding.doubleTalkStrength
        strength.valueTo = STRENGTH_MAX
        strength.value = settings.rnnoiseAttenuationLimitDb.coerceAtMost(STRENGTH_MAX)
        showStrength(strength.value)
        strength.onValueChosen(preview = ::previewStrength, commit = ::commitStrength)
        binding.doubleTalkStrengthReset.setOnClickListener {
            strength.value = STRENGTH_MAX
            commitStrength(STRENGTH_MAX)
        }
        showIdle(if (SessionManager.get(requireContext()).connected != null) R.string.double_talk_connected else R.string.double_talk_idle)
    }

    override fun onStop() {
        stop()
        super.onStop()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    private fun start() {
        val binding = binding ?: return
        val context = requireContext().applicationContext
        val parts = AppContainer.of(context).parts
        val settings = settings
        val audio = AudioSettings(
            transmitMode = settings.transmitMode,
            noiseSuppression = settings.noiseSuppression,
            rnnoiseAttenuationLimitDb = settings.rnnoiseAttenuationLimitDb,
        )
        val factory = DoubleTalkSelfTestFactory(context, parts.micCapture, parts.micPlayback, audio)
        val run = ++run
        binding.doubleTalkToggle.setText(R.string.double_talk_starting)
        binding.doubleTalkToggle.isEnabled = false
        starting = viewLifecycleOwner.lifecycleScope.launch {
            val engine = try {
                // The readings arrive on the capture thread.
                withContext(parts.ioDispatcher) { factory.create { main.post { if (run == this@DoubleTalkTestSheet.run) show(it) } } }
                    .also { it.start() }
            } catch (e: IOException) {
                null
            } catch (e: AudioInitializationException) {
                null
            }
            starting = null
            if (engine == null) {
                showIdle(R.string.double_talk_unavailable)
                return@launch
            }
            this@DoubleTalkTestSheet.engine = engine
            binding.doubleTalkEchoWarning.isVisible = !engine.echoCancelled
            binding.doubleTalkToggle.setText(R.string.double_talk_stop)
            binding.doubleTalkToggle.isEnabled = true
        }
    }

    /** Stops the test, if one runs or starts. */
    private fun stop() {
        if (engine == null && starting == null) return
        run++
        starting?.cancel()
        starting = null
        engine?.stop()
        engine = null
        showIdle(R.string.double_talk_stopped)
    }

    private fun showIdle(@StringRes instruction: Int) {
        val binding = binding ?: return
        binding.doubleTalkInstruction.setText(instruction)
        binding.doubleTalkToggle.setText(R.string.double_talk_start)
        binding.doubleTalkToggle.isEnabled = true
    }

    private fun show(reading: SelfTestReading) {
        val binding = binding ?: return
        binding.doubleTalkMeter.show(reading.meter, HYSTERESIS_DB)
        val voice = reading.meter.voice
        binding.doubleTalkLamp.backgroundTintList =
            if (voice) ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.talk_lamp_on)) else null
        binding.doubleTalkLampLabel.setText(if (voice) R.string.double_talk_lamp_on else R.string.double_talk_lamp_off)
        binding.doubleTalkInstruction.setText(
            when (reading.phase) {
                SelfTestPhase.LISTEN -> R.string.double_talk_listen
                SelfTestPhase.TALK -> R.string.double_talk_talk
            },
        )
        binding.doubleTalkHeard.text =
            reading.heardPercent?.let { getString(R.string.double_talk_heard, it) } ?: getString(R.string.double_talk_heard_pending)
        binding.doubleTalkFalseOpen.text = reading.falseOpenPercent?.let { getString(R.string.double_talk_false_open, it) }
            ?: getString(R.string.double_talk_false_open_pending)
    }

    /** The slider's top is no limit. */
    private fun limitOf(strength: Float): Float = if (strength >= STRENGTH_MAX) RnnoisePreprocessor.UNLIMITED else strength

    private fun previewStrength(strength: Float) {
        engine?.setAttenuationLimitDb(limitOf(strength))
        showStrength(strength)
    }

    private fun commitStrength(strength: Float) {
        settings.rnnoiseAttenuationLimitDb = limitOf(strength)
        previewStrength(strength)
    }

    private fun showStrength(strength: Float) {
        binding?.doubleTalkStrengthValue?.text = if (strength >= STRENGTH_MAX) {
            getString(R.string.rnnoise_strength_unlimited)
        } else {
            getString(R.string.rnnoise_strength_value, strength.roundToInt())
        }
    }

    private companion object {
        const val STRENGTH_MAX = Settings.RNNOISE_STRENGTH_MAX_DB.toFloat()

        /** The hold zone the meter shows below the threshold, as the settings' meter does by default. */
        const val HYSTERESIS_DB = 6f
    }
}
