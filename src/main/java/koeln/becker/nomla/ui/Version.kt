/*
 * Parses dotted version strings into comparable triples and uses them to show a news dialog once
 * after an update. showNewsOnUpdate reads the last seen version from Settings and stores the
 * current build tag in its place. It shows NewsDialogFragment with the startup flag only when a
 * stored version exists and is older than the current one. With that flag set, the fragment
 * appends a footer to the news text.
 */
package koeln.becker.nomla.ui

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import koeln.becker.nomla.BuildConfig
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.databinding.DialogNewsBinding
import koeln.becker.nomla.mumble.util.NomlaLog

/** A simple version with a major, minor, and patch version. */
private data class Version(
    val major: Int,
    val minor: Int,
    val patch: Int,
) : Comparable<Version> {

    /**
     * Compares major first, then minor, then patch, so 1.10.0 is greater than 1.9.9 even though
     * "10" sorts before "9" as text.
     */
    override fun compareTo(other: Version): Int =
        compareValuesBy(this, other, Version::major, Version::minor, Version::patch)

    companion object {
        private const val PARTS = 3
        fun parse(version: String): Version {
            val numbers = mutableListOf<Int>()
            // Drops everything from the first '-' and keeps at most three parts, so "2.10.3-beta"
            // yields 2, 10 and 3.
            for (part in version.substringBefore('-').split('.').take(PARTS)) {
                val number = part.toIntOrNull()
                if (number == null) {
                    NomlaLog.d("DialogUtils", "Failed to parse version string: $version")
                    // Stops at the first part that is not a number and keeps the numbers read
                    // before it, so "2.x.5" becomes 2.0.0.
                    break
                }
                numbers.add(number)
            }
            // Missing parts become 0, so "3" and "3.0.0" compare as equal.
            return Version(
                numbers.getOrElse(0) { 0 },
                numbers.getOrElse(1) { 0 },
                numbers.getOrElse(2) { 0 },
            )
        }
    }
}

/** The news of this version; shown on startup, it ends with where to read them again. */
class NewsDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val binding = DialogNewsBinding.inflate(layoutInflater)
        val news = getString(R.string.app_news_items_nomla)
        binding.newsTextView.text =
            if (requireArguments().getBoolean(ARG_ON_STARTUP)) news + "\n\n" + getString(R.string.app_news_footer_on_startup) else news
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.app_news)
            .setView(binding.root)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        const val TAG = "news"
        private const val ARG_ON_STARTUP = "on_startup"

        fun newInstance(onStartup: Boolean) = NewsDialogFragment().apply { arguments = bundleOf(ARG_ON_STARTUP to onStartup) }
    }
}

/**
 * Shows the news once after an update: when the version whose news were last seen is older than
 * [BuildConfig.VERSIONTAG]. A first install has seen none and gets none.
 */
fun FragmentActivity.showNewsOnUpdate() {
    val settings = Settings.getInstance(this)
    val seen = settings.lastSeenVersion
    // Stored before the check, so the dialog appears at most once per update and a first install
    // records the tag without showing news.
    settings.lastSeenVersion = BuildConfig.VERSIONTAG
    if (seen != null && Version.parse(seen) < Version.parse(BuildConfig.VERSIONTAG)) {
        NewsDialogFragment.newInstance(true).show(supportFragmentManager, NewsDialogFragment.TAG)
    }
}
