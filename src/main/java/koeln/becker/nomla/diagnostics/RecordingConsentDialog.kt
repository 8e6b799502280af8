/*
 * Builds an alert around an inflated consent layout whose checkbox is read only when the start
 * button is pressed. Both buttons publish a one-boolean bundle under REQUEST_KEY, and callers
 * decode it with start().
 */
package koeln.becker.nomla.diagnostics

import android.app.Dialog
import android.os.Bundle
import android.widget.CheckBox

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import koeln.becker.nomla.R
import koeln.becker.nomla.Settings

/**
 * Asks for consent before recording and reports the answer as a fragment result under
 * [REQUEST_KEY]; the checkbox hides this notice for later recordings.
 */
class RecordingConsentDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with a null parent because the dialog builder attaches the view itself through
        // setView.
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_recording_consent, null)
        val hide = view.findViewById<CheckBox>(R.id.consent_dont_show)
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.debug_consent_title)
            .setView(view)
            .setNegativeButton(R.string.debug_record_cancel) { _, _ -> answer(false) }
            .setPositiveButton(R.string.debug_record_start) { _, _ ->
                if (hide.isChecked) {
                    // The hide preference is saved before the result is published, and only on the
                    // start path, so cancelling never hides the notice.
                    Settings.getInstance(requireContext()).setRecordingNoticeHidden(true)
                }
                answer(true)
            }
            .create()
    }

    private fun answer(start: Boolean) {
        // Only the two button handlers call this, so dismissing by back press or outside tap
        // publishes no result.
        setFragmentResult(REQUEST_KEY, Bundle().apply { putBoolean(ARG_START, start) })
    }

    companion object {
        const val REQUEST_KEY = "recording_consent"
        const val TAG = REQUEST_KEY
        private const val ARG_START = "start"
        /**
         * getBoolean returns false when the key is missing, so a foreign or empty bundle reads as
         * a refusal.
         */
        fun start(result: Bundle) = result.getBoolean(ARG_START)
    }
}
