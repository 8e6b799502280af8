/*
 * Captures the app's build version and flavor together with the device's maker, model and Android
 * version as one snapshot, filled from BuildConfig and android.os.Build.
 */
package koeln.becker.nomla.diagnostics

import android.os.Build
import koeln.becker.nomla.BuildConfig

data class AppInfo(
    val versionName: String,
    val versionCode: Int,
    val flavor: String,
    val manufacturer: String,
    val model: String,
    val release: String,
    val sdk: Int,
) {
    companion object {
        /**
         * Reads the values anew on each call; release holds the user-visible Android version
         * string, sdk the numeric API level.
         */
        fun current(): AppInfo = AppInfo(
            versionName = BuildConfig.VERSION_NAME,
            versionCode = BuildConfig.VERSION_CODE,
            flavor = BuildConfig.FLAVOR,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            release = Build.VERSION.RELEASE,
            sdk = Build.VERSION.SDK_INT,
        )
    }
}
