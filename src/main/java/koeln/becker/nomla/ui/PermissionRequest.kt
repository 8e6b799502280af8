package koeln.becker.nomla.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import koeln.becker.nomla.R

/**
 * Requests one runtime permission, running [onGranted] once it is granted - immediately if it
 * already is, otherwise after the permission dialog is answered with "allow".
 *
 * Creating it registers an Activity Result launcher, so instances must be created in
 * [Fragment.onCreate] or as field initializers.
 */
class PermissionRequest(
    private val fragment: Fragment,
    private val permission: String,
    @param:StringRes private val deniedText: Int,
    private val onDenied: () -> Unit = {},
    private val onGranted: () -> Unit,
) {
    // Registering after the fragment reaches CREATED throws, which is why instances must be
    // created early.
    private val launcher: ActivityResultLauncher<String> =
        fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) onGranted() else denied()
        }

    // requireContext throws while the fragment is not attached.
    fun isGranted() = isGranted(fragment.requireContext(), permission)

    fun run() {
        // If already granted, onGranted runs synchronously. Otherwise it runs later from the
        // launcher callback.
        if (isGranted()) onGranted() else launcher.launch(permission)
    }

    // onDenied always runs, even when no snackbar can be shown.
    private fun denied() {
        onDenied()
        // The view may not exist when the result arrives
        fragment.view?.let { showPermissionDeniedSnackbar(it, deniedText) }
    }
}

/**
 * True only for PERMISSION_GRANTED; a denied permission, or one this app never declared, gives
 * false.
 */
fun isGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** Shortcut for a permission request for the microphone */
fun Fragment.microphoneRequest(onDenied: () -> Unit = {}, onGranted: () -> Unit) =
    PermissionRequest(this, Manifest.permission.RECORD_AUDIO, R.string.grant_perm_microphone, onDenied, onGranted)
