package koeln.becker.nomla.diagnostics

import android.os.Build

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
         * Version fields are fixed values; the device fields are read from Build on each call.
         */
        fun current(): AppInfo = AppInfo(
            versionName = "0.1.0-158-g99553665-debug",
            versionCode = 29913001,
            flavor = "beta",
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            release = Build.VERSION.RELEASE,
            sdk = Build.VERSION.SDK_INT,
        )
    }
}
