package koeln.becker.nomla.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import koeln.becker.nomla.R
import koeln.becker.nomla.util.whileStarted

/**
 * Shows a Snackbar in the given [view], anchored to [anchor] if given.
 * Returns the snackbar for further interaction
 */
fun showSnackbar(
	view: View,
	text: CharSequence,
	@StringRes action: Int = 0,
	anchor: View? = null,
	onAction: () -> Unit = {},
): Snackbar {
	val snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG)
	// Resource id 0 is never valid, so it stands for "no action button".
	if (action != 0)
		snackbar.setAction(action) { onAction() }
	if (anchor != null)
		snackbar.setAnchorView(anchor)

	// Shown before returning, so the caller gets a snackbar that is already queued and can dismiss
	// it or add callbacks.
	snackbar.show()
	return snackbar
}

/**
 * Shows a Snackbar with the given text and an optional action, shown inside the content view of this activity.
 * The Snackbar is anchored to the view with the id [R.id.control_bar] if present and shown.
 * Returns the Snackbar for further interaction.
 */
fun Activity.showSnackbar(
	text: CharSequence,
	@StringRes action: Int = 0,
	onAction: () -> Unit = {},
): Snackbar {
	// The activity's content container, so the snackbar appears inside this window whichever
	// layout is set.
	val view = findViewById<View>(android.R.id.content)
	// Surely there is a better way to conditionally anchor the snackbar?
	val anchor = findViewById<View?>(R.id.control_bar)?.takeIf { it.isShown }
	return showSnackbar(
		view,
		text,
		action,
		anchor,
		onAction,
	)
}

/**
 * Shows a Snackbar with the given text and an optional action, shown inside the content view of this activity.
 * The Snackbar is anchored to the view with the id [R.id.control_bar] if present and shown.
 * Returns the Snackbar for further interaction.
 */
fun Activity.showSnackbar(
	@StringRes text: Int,
	@StringRes action: Int = 0,
	onAction: () -> Unit = {},
): Snackbar = showSnackbar(getString(text), action, onAction)

/** Shows a Snackbar with the given text and an optional action, shown inside the activity of this fragment.
 * The Snackbar is anchored to the view with the id [R.id.control_bar] if present and shown.
 * Returns the Snackbar for further interaction.
 */
fun Fragment.showSnackbar(
	text: CharSequence,
	@StringRes action: Int = 0,
	onAction: () -> Unit = {},
): Snackbar = requireActivity().showSnackbar(text, action, onAction)

/** Shows a Snackbar with the given text and an optional action, shown inside the activity of this fragment.
 * The Snackbar is anchored to the view with the id [R.id.control_bar] if present and shown.
 * Returns the Snackbar for further interaction.
 */
fun Fragment.showSnackbar(
	@StringRes text: Int,
	@StringRes action: Int = 0,
	onAction: () -> Unit = {},
): Snackbar = requireActivity().showSnackbar(getString(text), action, onAction)

/** Shows a Snackbar with [text] and a button opening the app settings */
fun Activity.showPermissionDeniedSnackbar(@StringRes text: Int) = showSnackbar(
	text,
	R.string.open_settings,
) { openAppSettings() }

/** Shows a Snackbar with [text] and a button opening the app settings */
fun showPermissionDeniedSnackbar(view: View, @StringRes text: Int) = showSnackbar(
	view,
	view.context.getString(text),
	R.string.open_settings,
) { view.context.openAppSettings() }

/** Opens the system screen to configure permissions etc for *this* app
 */
@Suppress("QueryPermissionsNeeded")
fun Context.openAppSettings() {
	startActivity(
		Intent(
			Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			Uri.parse("package:$packageName"),
		),
	)
}

/**
 * Registers this activity with an [AppMessages] instance.
 * While the activity is started, each new message of the instance is shown as a
 * Snackbar in the window of this activity.
 */
fun AppCompatActivity.showAppMessages() {
	// Messages are collected only while the activity is started, and each one becomes a snackbar
	// in this window.
	whileStarted {
		AppMessages.get(this@showAppMessages)
			.messages
			.collect { this@showAppMessages.showSnackbar(it) }
	}
}
