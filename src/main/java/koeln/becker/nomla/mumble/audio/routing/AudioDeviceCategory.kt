package koeln.becker.nomla.mumble.audio.routing

import android.media.AudioDeviceInfo

/**
 * A coarse AudioDeviceInfo-type -> category mapping, plus the per-category default for
 * software echo-cancellation: on for the speaker and the built-in earpiece, off for
 * Bluetooth, wired and other devices.
 */
enum class AudioDeviceCategory(val echoCancellationByDefault: Boolean) {
    SPEAKER(echoCancellationByDefault = true),
    EARPIECE(echoCancellationByDefault = true),
    BLUETOOTH(echoCancellationByDefault = false),
    WIRED(echoCancellationByDefault = false),
    OTHER(echoCancellationByDefault = false);

    companion object {
        /**
         * Any unmatched type falls to OTHER, so echo cancellation defaults off for it.
         */
        fun of(type: Int): AudioDeviceCategory = when {
            type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> SPEAKER
            type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> EARPIECE
            // A type listed in both AudioRouter sets maps to BLUETOOTH, since that check runs
            // first.
            type in AudioRouter.BLUETOOTH -> BLUETOOTH
            type in AudioRouter.WIRED -> WIRED
            else -> OTHER
        }
    }
}
