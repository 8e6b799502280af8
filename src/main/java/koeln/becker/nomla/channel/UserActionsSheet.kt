/*
 * Shows a bottom sheet for one user and rebuilds it from each UserMenuState emitted by the parent
 * fragment's ChannelTreeViewModel while the view is started. Each emission refreshes the name,
 * status, comment and volume, and recreates the action rows; a null user dismisses the sheet.
 * Every action goes through the connected session's actions, looked up at the moment of use, so
 * taps are silently dropped while disconnected. The volume slider works in percent from 0 to 200
 * and sends a factor of percent divided by 100.
 */
package koeln.becker.nomla.channel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import koeln.becker.nomla.R
import koeln.becker.nomla.databinding.BottomSheetUserActionsBinding
import koeln.becker.nomla.databinding.ItemUserActionBinding
import koeln.becker.nomla.mumble.SessionActions
import koeln.becker.nomla.mumble.model.WhisperTarget
import koeln.becker.nomla.mumble.protobuf.Mumble
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.ui.onValueChosen
import koeln.becker.nomla.util.UserStatus
import koeln.becker.nomla.util.talkStateDescription
import koeln.becker.nomla.util.whileViewStarted
import kotlin.math.roundToInt

/** The local volume slider's range in percent; 100 is unchanged. */
private const val MAX_VOLUME_PERCENT = 200
/**
 * Converts between slider percent and volume factor: 150 becomes 1.5 and 0.8 becomes 80.
 */
private const val PERCENT = 100f

/**
 * The actions on one user of the channel list, a child of [ChannelListFragment]: local mute,
 * ignoring their messages and their local volume (not for ourselves), moving them, their comment,
 * their information and whispering to them. Closes when the user leaves.
 */
class UserActionsSheet : BottomSheetDialogFragment() {

    private val session: Int get() = requireArguments().getInt(ARG_SESSION)

    /**
     * Scoped to the parent fragment, so the sheet must be shown as a child of the fragment that
     * owns the view model.
     */
    private val viewModel by viewModels<ChannelTreeViewModel>({ requireParentFragment() })

    /** The actions of the connected session, read on each use; null while not connected. */
    private val actions: SessionActions?
        get() = SessionManager.get(requireContext()).connected?.actions

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        BottomSheetUserActionsBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = BottomSheetUserActionsBinding.bind(view)
        val slider = binding.userActionsVolumeSlider
        slider.valueTo = MAX_VOLUME_PERCENT.toFloat()
        slider.stepSize = 1f
        // The preview only changes the label; commit sends the volume, e.g. 80 as 0.8. The
        // returned handle's dragging flag guards the model updates below.
        val drag = slider.onValueChosen(
            preview = { binding.userActionsVolumeValue.text = getString(R.string.local_volume_percent, it.roundToInt()) },
            commit = { actions?.setLocalVolume(session, it / PERCENT) },
        )
        // Sends factor 1, the unchanged volume; the slider itself moves back when the model
        // reports the new value.
        binding.userActionsVolumeReset.setOnClickListener { actions?.setLocalVolume(session, 1f) }
        whileViewStarted {
            viewModel.userMenuState(session).collect { state ->
                val user = state.user ?: return@collect dismiss()
                binding.userActionsName.text = user.name
                val status = talkStateDescription(requireContext(), UserStatus.of(user), null)
                binding.userActionsStatus.text =
                    status?.let { getString(R.string.channel_and_status, state.channelName, it) } ?: state.channelName
                binding.userActionsComment.isVisible = user.comment != null
                binding.userActionsComment.text = user.comment?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT) }
                binding.userActionsVolumeSection.isVisible = !state.isSelf
                // A factor of 1.25 gives 125; 3.0 gives 300 and is clamped to 200 so the value
                // stays within the slider's range.
                val percent = (user.localVolume * PERCENT).roundToInt().coerceIn(0, MAX_VOLUME_PERCENT)
                // A drag in progress keeps its own value until it is let go.
                if (!drag.isDragging) {
                    slider.value = percent.toFloat()
                    binding.userActionsVolumeValue.text = getString(R.string.local_volume_percent, percent)
                }

                val rows = binding.userActionsRows
                // Rows are rebuilt on every emission, so switches reflect the latest state and old
                // listeners do not pile up.
                rows.removeAllViews()
                // Local mute and ignore only make sense for other users, so our own sheet omits
                // them.
                if (!state.isSelf) {
                    rows.switch(R.string.user_menu_local_mute, user.isLocalMuted) { actions?.setLocalMute(session, it) }
                    rows.switch(R.string.user_menu_ignore_messages, user.isLocalIgnored) { actions?.setLocalIgnore(session, it) }
                }
                // Shown on the parent's manager, so these dialogs outlive the sheet, which
                // action() dismisses right after, and UserInfoFragment finds the same parent view
                // model.
                rows.action(R.string.user_menu_move) { ChannelMoveFragment.newInstance(session).show(parentFragmentManager, null) }
                user.comment?.let { comment ->
                    rows.action(R.string.user_menu_view_comment) {
                        CommentFragment.newInstance(R.string.comment, comment).show(parentFragmentManager, null)
                    }
                }
                rows.action(R.string.user_menu_information) { UserInfoFragment.newInstance(session).show(parentFragmentManager, null) }
                        if (!state.isSelf) {
                    // Offered only for other users; the target names just this one session.
                    rows.action(R.string.user_menu_whisper) {
                        actions?.whisperTo(WhisperTarget { Mumble.VoiceTarget.Target.newBuilder().addSession(session).build() }, true)
                    }
                }
            }
        }
    }

    /** Adds a row with a switch, which calls [change] when the user flips it. */
    private fun ViewGroup.switch(@StringRes title: Int, checked: Boolean, change: (Boolean) -> Unit) {
        // Inflated straight into this group, so rows appear in the order they are added.
        val row = ItemUserActionBinding.inflate(layoutInflater, this, true)
        row.userActionTitle.setText(title)
        row.userActionSwitch.isChecked = checked
        // Set after the initial check state, so filling the row does not call change.
        row.userActionSwitch.setOnCheckedChangeListener { _, isChecked -> change(isChecked) }
        // A tap anywhere on the row toggles the switch, which in turn fires the listener above.
        row.root.setOnClickListener { row.userActionSwitch.toggle() }
    }

    /** Adds a row that runs [action] and closes the sheet. */
    private fun ViewGroup.action(@StringRes title: Int, action: () -> Unit) {
        val row = ItemUserActionBinding.inflate(layoutInflater, this, true)
        row.userActionTitle.setText(title)
        // Plain action rows reuse the switch layout with the switch hidden.
        row.userActionSwitch.isVisible = false
        row.root.setOnClickListener {
            // The action runs before dismiss so it can still use this fragment's context and
            // managers.
            action()
            dismiss()
        }
    }

    companion object {
        private const val ARG_SESSION = "session"

        fun newInstance(session: Int): UserActionsSheet =
            UserActionsSheet().apply { arguments = bundleOf(ARG_SESSION to session) }
    }
}
