/*
 * Wires the channel screen's control bar. Its listeners are set once in init, and whileViewStarted
 * coroutines keep the bar in step with the settings and the current session. Mute, deafen, whisper
 * and cancel look up sessions.connected on every tap, so taps made without a connected session do
 * nothing. The push-to-talk button and the hold-to-whisper button share one PushToTalk, which
 * whilePressed feeds with key down and up. Sessions are collected with collectLatest, so a new
 * session cancels the old session's target and self collectors before its own start.
 */
package koeln.becker.nomla.channel

import android.annotation.SuppressLint
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import androidx.core.view.MenuProvider
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.databinding.FragmentChannelBinding
import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.mumble.model.TalkState
import koeln.becker.nomla.mumble.model.UserState
import koeln.becker.nomla.mumble.session.NomlaEvent
import koeln.becker.nomla.service.toggleSelfDeafen
import koeln.becker.nomla.service.toggleSelfMute
import koeln.becker.nomla.session.PushToTalk
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.session.WhisperSnapshot
import koeln.becker.nomla.util.UserStatus
import koeln.becker.nomla.util.talkStateDescription
import koeln.becker.nomla.util.whileViewStarted
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

/**
 * The control bar of the channel screen, made by [ChannelFragment] with its view: mutes and
 * deafens us, talks while the push-to-talk button is held ([PushToTalk]; the button shows in
 * push-to-talk only, the talk state otherwise), opens the [AudioPanelSheet], and shows the armed
 * whisper or shout target ([WhisperSnapshot]), to which we talk while "hold to whisper" is held,
 * until it is cancelled.
 */
class ChannelControls(private val fragment: Fragment, private val binding: FragmentChannelBinding) {
    /**
     * Read at construction; requireContext needs the fragment to be attached when the bar is made.
     */
    private val context = fragment.requireContext()
    private val settings = Settings.getInstance(context)
    private val sessions = SessionManager.get(context)
    /**
     * One instance serves both hold buttons, so their key downs and ups go to the same PushToTalk.
     */
    private val pushToTalk = PushToTalk(settings, sessions)

    init {
        binding.controlMute.setOnClickListener { sessions.connected?.let(::toggleSelfMute) }
        binding.controlDeafen.setOnClickListener { sessions.connected?.let(::toggleSelfDeafen) }
        binding.controlAudio.setOnClickListener { openAudioPanel() }
        // The menu entry lives as long as the view and shows only while the fragment is resumed.
        fragment.requireActivity().addMenuProvider(AudioPanelMenu(), fragment.viewLifecycleOwner, Lifecycle.State.RESUMED)
        whilePressed(binding.pushtotalk) { pressed -> if (pressed) pushToTalk.onKeyDown() else pushToTalk.onKeyUp() }
        // On press, the whisper flag is set before the key goes down; on release, it is cleared
        // before the key goes up.
        whilePressed(binding.targetPanelHold) { pressed ->
            sessions.connected?.actions?.setWhisperActive(pressed)
            if (pressed) pushToTalk.onKeyDown() else pushToTalk.onKeyUp()
        }
        binding.targetPanelCancel.setOnClickListener { sessions.connected?.actions?.stopWhispering() }
        fragment.whileViewStarted {
            launch {
                // onStart emits the key once, so the visibility is set at start and not only after
                // the first change.
                settings.changes(Settings.INPUT_METHOD).onStart { emit(Settings.INPUT_METHOD.key) }.collect {
                    // The push-to-talk button shows only in push-to-talk mode; the talk state text
                    // shows in the other modes.
                    val pushToTalk = settings.transmitMode == TransmitMode.PUSH_TO_TALK
                    binding.pushtotalkView.isVisible = pushToTalk
                    binding.controlTalkState.isVisible = !pushToTalk
                }
            }
            // collectLatest cancels the coroutineScope of the previous session when the session
            // changes. A null session shows the bar with no self.
            sessions.session.collectLatest { session ->
                if (session == null) return@collectLatest showSelf(null, null)
                coroutineScope {
                    launch {
                        // Each VoiceTargetChanged event takes a fresh snapshot;
                        // distinctUntilChanged skips snapshots equal to the one shown.
                        session.events.filterIsInstance<NomlaEvent.VoiceTargetChanged>().map { WhisperSnapshot.of(session) }
                            .onStart { emit(WhisperSnapshot.of(session)) }.distinctUntilChanged().collect(::showTarget)
                    }
                    // The talk state is looked up by our own session id, giving null when the
                    // model or self session is missing; distinctUntilChanged redraws only on a
                    // change of the pair.
                    combine(session.model, session.talkStates) { model, talking ->
                        model?.self to model?.selfSession?.let(talking::get)
                    }.distinctUntilChanged().collect { (self, talk) -> showSelf(self, talk) }
                }
            }
        }
    }

    private fun openAudioPanel() = AudioPanelSheet().show(fragment.childFragmentManager, AUDIO_PANEL)

    /** The toolbar's way to the audio panel, beside control_audio. */
    private inner class AudioPanelMenu : MenuProvider {
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) = menuInflater.inflate(R.menu.audio_panel, menu)

        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            if (menuItem.itemId != R.id.menu_audio_panel) return false
            openAudioPanel()
            return true
        }
    }

    /** Calls [onPress] with true when [button] is touched and with false when let go. */
    @SuppressLint("ClickableViewAccessibility")
    private fun whilePressed(button: View, onPress: (Boolean) -> Unit) {
        // Only down, up and cancel act; moves do nothing. Cancel also ends the press when the
        // gesture is taken from the button.
        button.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> onPress(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onPress(false)
            }
            // The button still shows itself pressed.
            false
        }
    }

    private fun showSelf(self: UserState?, talk: TalkState?) {
        // With no self, both show as off.
        val muted = self?.isSelfMuted == true
        val deafened = self?.isSelfDeafened == true
        binding.controlMute.setIconResource(if (muted) R.drawable.ic_action_microphone_muted else R.drawable.ic_action_microphone)
        binding.controlMute.contentDescription = context.getString(if (muted) R.string.unmute else R.string.mute)
        binding.controlDeafen.setIconResource(if (deafened) R.drawable.ic_action_audio_muted else R.drawable.ic_action_audio)
        binding.controlDeafen.contentDescription = context.getString(if (deafened) R.string.undeafen else R.string.deafen)
        // Any state other than PASSIVE counts as talking, and null counts as not talking.
        val talking = talk != null && talk != TalkState.PASSIVE
        // Without a self, the text says not transmitting.
        binding.controlTalkState.text = self?.let { talkStateDescription(context, UserStatus.of(it), talk) }
            ?: context.getString(R.string.a11y_not_transmitting)
        binding.pushtotalk.isSelected = talking
        binding.pushtotalk.contentDescription =
            context.getString(if (talking) R.string.a11y_transmitting else R.string.a11y_not_transmitting)
    }

    private fun showTarget(target: WhisperSnapshot?) {
        // The panel shows only while a target is armed.
        binding.targetPanel.isVisible = target != null
        if (target == null) return
        // A null target name is shown as empty.
        binding.targetPanelWarning.text = context.getString(R.string.shout_target, target.targetName.orEmpty())
        // Dimmed while our voice goes to the channel as usual.
        binding.targetPanelWarning.isEnabled = target.active
    }

    private companion object {
        /**
         * AUDIO_PANEL is the tag of the audio panel sheet.
         */
        const val AUDIO_PANEL = "audio_panel"
    }
}
