package koeln.becker.nomla

import android.content.Context
import android.content.SharedPreferences
import android.view.Gravity
import android.view.KeyEvent
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.diagnostics.LiveView
import koeln.becker.nomla.mumble.audio.AudioSettings
import koeln.becker.nomla.mumble.audio.TransmitMode
import koeln.becker.nomla.mumble.audio.capture.EchoCancellationMode
import koeln.becker.nomla.mumble.audio.capture.NoiseSuppressionMode
import koeln.becker.nomla.mumble.audio.capture.RnnoisePreprocessor
import koeln.becker.nomla.mumble.audio.capture.VadConfig
import koeln.becker.nomla.mumble.audio.capture.VadMode
import koeln.becker.nomla.util.changes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlin.math.roundToInt

/**
 * The app's preferences, typed, over the default SharedPreferences, which the preference screens
 * write under the same keys. Every read returns the value stored at that moment.
 */
class Settings(context: Context) {

    /** A stored preference; [key] is its key in the SharedPreferences and on the preference screens. */
    class Key(val key: String)

    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private val defaultUsernameDefault = context.getString(R.string.defaultUsernameDefault)

    /** Emits the key of each of [keys] whose value changes. */
    fun changes(vararg keys: Key): Flow<String> =
        preferences.changes(keys.map { it.key }).filterNotNull()

    /** The name a new server is joined under. */
    var defaultUsername: String
        get() = preferences.getString(DEFAULT_USERNAME.key, null) ?: defaultUsernameDefault
        set(value) = preferences.edit { putString(DEFAULT_USERNAME.key, value) }

    /** True once a client certificate is chosen to log in with. */
    val isUsingCertificate: Boolean
        get() = certificateId != null

    /** The database id of the client certificate to log in with; null when none is chosen. */
    var certificateId: Long?
        get() = preferences.getLong(CERTIFICATE.key, NO_CERTIFICATE).takeIf { it != NO_CERTIFICATE }
        set(value) = preferences.edit { putLong(CERTIFICATE.key, value ?: NO_CERTIFICATE) }

    val isTorEnabled: Boolean
        get() = preferences.getBoolean(USE_TOR.key, false)

    /** Whether voice goes over the TCP connection, never UDP. */
    val isTcpForced: Boolean
        get() = preferences.getBoolean(FORCE_TCP.key, false)

    /** Whether a lost connection is tried again. */
    val isAutoReconnectEnabled: Boolean
        get() = preferences.getBoolean(AUTO_RECONNECT.key, true)

    /** Whether the push-to-talk key turns talking on and off, instead of talking while held. */
    val isPushToTalkToggle: Boolean
        get() = preferences.getBoolean(TOGGLE_PTT.key, false)

    /** The key code of the hardware push-to-talk key; [KeyEvent.KEYCODE_UNKNOWN] when none is set. */
    val pushToTalkKey: Int
        get() = preferences.getInt(PTT_KEY.key, KeyEvent.KEYCODE_UNKNOWN)

    /** Whether chat images are fetched from the web, besides those inside the message. */
    val isLoadImagesEnabled: Boolean
        get() = preferences.getBoolean(LOAD_IMAGES.key, false)

    var transmitMode: TransmitMode
        get() = enumOf(INPUT_METHOD, TransmitMode.VOICE_ACTIVITY) { it.preferenceValue }
        set(value) = preferences.edit { putString(INPUT_METHOD.key, value.preferenceValue) }

    /**
     * The voice gate. Each mode keeps its own opening threshold, as a score means another thing in
     * each; only the amplitude gate has a closing threshold of its own, the others close the
     * default distance below where they open.
     */
    val vad: VadConfig
        get() {
            val defaults = VadConfig()
            val mode = enumOf(VAD_MODE, defaults.mode) { it.preferenceValue }
            val startKey = when (mode) {
                VadMode.AMPLITUDE -> VAD_START
                VadMode.PROBABILITY -> DETECTION_THRESHOLD
                VadMode.ADAPTIVE -> VAD_SENSITIVITY
            }
            val start = score(startKey, defaults.startThreshold)
            val stop = if (mode == VadMode.AMPLITUDE) {
                score(VAD_STOP, defaults.stopThreshold)
            } else {
                start - (defaults.startThreshold - defaults.stopThreshold)
            }
            return VadConfig(mode, start, stop.coerceIn(0f, start), preferences.getInt(VAD_HOLD.key, defaults.holdMs))
        }

    /** The in-process noise suppressor of the microphone path. */
    var noiseSuppression: NoiseSuppressionMode
        get() = enumOf(NOISE_SUPPRESSION, AudioSettings().noiseSuppression) { it.preferenceValue }
        set(value) = preferences.edit { putString(NOISE_SUPPRESSION.key, value.preferenceValue) }

    /** The echo canceller the user chose; null leaves it to the output route. */
    var echoCancellation: EchoCancellationMode?
        get() = preferences.getString(ECHO_CANCELLATION.key, null)
            ?.let { stored -> EchoCancellationMode.entries.firstOrNull { it.preferenceValue == stored } }
        set(value) = preferences.edit { putString(ECHO_CANCELLATION.key, value?.preferenceValue) }

    /**
     * How far RNNoise may lower the signal, in dB; stored in whole dB up to
     * [RNNOISE_STRENGTH_MAX_DB], which stands for [RnnoisePreprocessor.UNLIMITED], the default.
     */
    var rnnoiseAttenuationLimitDb: Float
        get() = preferences.getInt(RNNOISE_STRENGTH.key, RNNOISE_STRENGTH_MAX_DB)
            .let { if (it >= RNNOISE_STRENGTH_MAX_DB) RnnoisePreprocessor.UNLIMITED else it.toFloat() }
        set(value) = preferences.edit {
            putInt(RNNOISE_STRENGTH.key, value.coerceAtMost(RNNOISE_STRENGTH_MAX_DB.toFloat()).roundToInt())
        }

    /** The audio preferences, as a call and the microphone check run them. */
    val audio: AudioSettings
        get() {
            val defaults = AudioSettings()
            return AudioSettings(
                transmitMode = transmitMode,
                vad = vad,
                noiseSuppression = noiseSuppression,
                echoCancellation = echoCancellation,
                rnnoiseAttenuationLimitDb = rnnoiseAttenuationLimitDb,
                speexNoiseSuppressDb =
                    preferences.getString(SPEEX_NOISE_SUPPRESS.key, null)?.toInt() ?: defaults.speexNoiseSuppressDb,
                halfDuplex = preferences.getBoolean(HALF_DUPLEX.key, defaults.halfDuplex),
                amplitudeBoost = preferences.getInt(INPUT_VOLUME.key, PERCENT) / PERCENT.toFloat(),
                bitrate = preferences.getInt(INPUT_QUALITY.key, defaults.bitrate),
            )
        }

    /** The [Gravity] of the push-to-talk hot corner; [Gravity.NO_GRAVITY] when there is none. */
    val hotCornerGravity: Int
        get() = when (preferences.getString(HOT_CORNER.key, null)) {
            "top_left" -> Gravity.TOP or Gravity.LEFT
            "top_right" -> Gravity.TOP or Gravity.RIGHT
            "bottom_left" -> Gravity.BOTTOM or Gravity.LEFT
            "bottom_right" -> Gravity.BOTTOM or Gravity.RIGHT
            else -> Gravity.NO_GRAVITY
        }

    val isHotCornerEnabled: Boolean
        get() = hotCornerGravity != Gravity.NO_GRAVITY

    val isTextToSpeechEnabled: Boolean
        get() = preferences.getBoolean(USE_TTS.key, false)

    /** Whether links are spoken as "link to host" instead of in full. */
    val isShortTextToSpeechMessagesEnabled: Boolean
        get() = preferences.getBoolean(SHORT_TTS_MESSAGES.key, true)

    val isChatNotifyEnabled: Boolean
        get() = preferences.getBoolean(CHAT_NOTIFICATIONS.key, true)

    /** Whether sent messages are written in Markdown. */
    val isMarkdownEnabled: Boolean
        get() = preferences.getBoolean(MARKDOWN_MESSAGES.key, true)

    /** Whether other apps may make us talk (the TALK broadcast). */
    val isExternalPushToTalkAllowed: Boolean
        get() = preferences.getBoolean(ALLOW_EXTERNAL_PTT.key, false)

    val mediaButtonAction: MediaButtonAction
        get() = enumOf(MEDIA_BUTTON_ACTION, MediaButtonAction.NONE) { it.preferenceValue }

    /** Whether a key click sounds when push-to-talk starts. */
    val isPttSoundEnabled: Boolean
        get() = preferences.getBoolean(PTT_SOUND.key, false)

    /** The self-mute the last session was left with, applied to the next one. */
    val isMuted: Boolean
        get() = preferences.getBoolean(MUTED.key, false)

    /** The self-deafen the last session was left with, applied to the next one. */
    val isDeafened: Boolean
        get() = preferences.getBoolean(DEAFENED.key, false)

    fun setMutedAndDeafened(muted: Boolean, deafened: Boolean) = preferences.edit {
        putBoolean(MUTED.key, muted)
        putBoolean(DEAFENED.key, deafened)
    }

    /** Whether the channel list shows the number of users in each channel. */
    val shouldShowUserCount: Boolean
        get() = preferences.getBoolean(SHOW_USER_COUNT.key, false)

    /** Whether the notice before an audio recording is skipped. */
    val isRecordingNoticeHidden: Boolean
        get() = preferences.getBoolean(RECORDING_NOTICE_HIDDEN.key, false)

    fun setRecordingNoticeHidden(hidden: Boolean) =
        preferences.edit { putBoolean(RECORDING_NOTICE_HIDDEN.key, hidden) }

    val isDebugFeaturesEnabled: Boolean
        get() = preferences.getBoolean(DEBUG_FEATURES.key, false)

    var debugLiveView: LiveView
        get() = enumOf(DEBUG_LIVE_VIEW, LiveView.CONSOLE) { it.preferenceValue }
        set(value) = preferences.edit { putString(DEBUG_LIVE_VIEW.key, value.preferenceValue) }

    /** A score from 0 to 1 stored in percent under [key]; [default] when none is stored. */
    private fun score(key: Key, default: Float): Float =
        preferences.getInt(key.key, (default * PERCENT).roundToInt()) / PERCENT.toFloat()

    /** The version whose news were last shown (a BuildConfig.VERSIONTAG); null before the first start. */
    var lastSeenVersion: String?
        get() = preferences.getString(LAST_SEEN_VERSION.key, null)
        set(value) = preferences.edit { putString(LAST_SEEN_VERSION.key, value) }

    /** The constant of [E] whose [value] is stored under [key]; [default] when none is. */
    private inline fun <reified E : Enum<E>> enumOf(key: Key, default: E, value: (E) -> String): E {
        val stored = preferences.getString(key.key, null)
        return enumValues<E>().firstOrNull { value(it) == stored } ?: default
    }

    companion object {
        /** The app's settings, which its container holds. */
        fun getInstance(context: Context): Settings = AppContainer.of(context).settings

        /** A [TransmitMode.preferenceValue] (R.array.audioInputValues). */
        val INPUT_METHOD = Key("audioInputMethod")

        /** A [VadMode.preferenceValue] (R.array.vadModeValues). */
        val VAD_MODE = Key("vadMode")

        /** The opening and closing scores of the amplitude gate, in percent. */
        val VAD_START = Key("vadStart")
        val VAD_STOP = Key("vadStop")

        /** The opening score of the speech probability gate, in percent. */
        val DETECTION_THRESHOLD = Key("detectionThreshold")

        /** The opening score of the adaptive gate, in percent. */
        val VAD_SENSITIVITY = Key("vadSensitivity")

        /** The gate's hold, ms. */
        private val VAD_HOLD = Key("vadHold")

        /** A [NoiseSuppressionMode.preferenceValue] (R.array.noiseSuppressionValues). */
        private val NOISE_SUPPRESSION = Key("noiseSuppression")

        /** An [EchoCancellationMode.preferenceValue]; none stored leaves it to the route. */
        private val ECHO_CANCELLATION = Key("echoCancellation")

        /** A String of R.array.speexNoiseSuppressValues, dB. */
        private val SPEEX_NOISE_SUPPRESS = Key("speexNoiseSuppress")

        /** How far RNNoise may lower the signal, dB; see [rnnoiseAttenuationLimitDb]. */
        private val RNNOISE_STRENGTH = Key("rnnoiseStrength")

        /** The top of the RNNoise strength scale, in dB: no limit. */
        const val RNNOISE_STRENGTH_MAX_DB = 60

        /** The microphone's gain, in percent. */
        private val INPUT_VOLUME = Key("audioInputVolume")
        private const val PERCENT = 100

        /** The Opus bitrate, bits per second. */
        private val INPUT_QUALITY = Key("inputQuality")
        private val HALF_DUPLEX = Key("halfDuplex")

        /** What [audio] reads. */
        val AUDIO_KEYS = arrayOf(
            INPUT_METHOD, VAD_MODE, VAD_START, VAD_STOP, DETECTION_THRESHOLD, VAD_SENSITIVITY, VAD_HOLD,
            NOISE_SUPPRESSION, SPEEX_NOISE_SUPPRESS, RNNOISE_STRENGTH, INPUT_VOLUME, INPUT_QUALITY, HALF_DUPLEX,
            ECHO_CANCELLATION,
        )

        /** none, top_left, top_right, bottom_left or bottom_right (R.array.hotCornerValues). */
        val HOT_CORNER = Key("hotCorner")
        val USE_TTS = Key("useTts")
        val USE_TOR = Key("useTor")

        private val DEFAULT_USERNAME = Key("defaultUsername")

        /** The id of the chosen client certificate in the database, a Long. */
        val CERTIFICATE = Key("certificate")
        private const val NO_CERTIFICATE = -1L
        val FORCE_TCP = Key("forceTcp")
        val AUTO_RECONNECT = Key("autoReconnect")
        private val TOGGLE_PTT = Key("togglePtt")

        /** A key code, as KeySelectPreferenceDialogFragment stores it. */
        private val PTT_KEY = Key("pttKey")
        private val LOAD_IMAGES = Key("loadImages")
        private val SHORT_TTS_MESSAGES = Key("shortTtsMessages")
        private val CHAT_NOTIFICATIONS = Key("chatNotifications")
        private val MARKDOWN_MESSAGES = Key("markdownMessages")
        private val ALLOW_EXTERNAL_PTT = Key("allowExternalPtt")

        /** A [MediaButtonAction.preferenceValue] (R.array.mediaButtonActionValues). */
        private val MEDIA_BUTTON_ACTION = Key("mediaButtonAction")
        private val PTT_SOUND = Key("pttSound")
        private val MUTED = Key("muted")
        private val DEAFENED = Key("deafened")
        val SHOW_USER_COUNT = Key("showUserCount")
        private val RECORDING_NOTICE_HIDDEN = Key("recordingNoticeHidden")
        val DEBUG_FEATURES = Key("debugFeatures")

        /** A [LiveView.preferenceValue]. */
        private val DEBUG_LIVE_VIEW = Key("debugLiveView")
        private val LAST_SEEN_VERSION = Key("lastSeenVersion")
    }
}
