/*
 * Reports whether Orbot is installed, treating the package manager's NameNotFoundException as not
 * installed and found package info as installed.
 */
package koeln.becker.nomla.util

import android.content.Context
import android.content.pm.PackageManager

object Orbot {
    const val PACKAGE_NAME = "org.torproject.android"

    fun isInstalled(context: Context): Boolean {
        try {
            context.packageManager.getPackageInfo(PACKAGE_NAME, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        return true
    }
}
