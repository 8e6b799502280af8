package koeln.becker.nomla.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import koeln.becker.nomla.R

/**
 * True only for PERMISSION_GRANTED; a denied permission, or one this app never declared, gives
 * false.
 */
fun Context.isGranted(permission: String) =
	ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/** Shortcut for a permission request for the microphone */
fun Fragment.microphoneRequest(onDenied: () -> Unit = {}, onGranted: () -> Unit) =
	PermissionRequest(this, Manifest.permission.RECORD_AUDIO, R.string.grant_perm_microphone, onDenied, onGranted)
