package koeln.becker.nomla.service

import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.view.KeyEvent
import koeln.becker.nomla.Settings
import koeln.becker.nomla.mumble.session.SessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Log tag for the media session code in this file.
 */
private const val TAG = "NomlaMediaSession"

/**
 * A media session that is active while a session is connected, so the headset's keys reach the
 * [MediaKeyHandler], which acts on [target] as the settings say.
 */
class NomlaMediaSession(context: Context, private val target: MediaKeyTarget, settings: Settings) {
    private val keys = MediaKeyHandler(settings, target)

    private val mediaSession = MediaSession(context, TAG).apply {
        setCallback(object : MediaSession.Callback() {
            override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                val event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java) ?: return false
                return keys.onKeyEvent(event)
            }
        })
        // Playing, so the platform routes the media keys to this session.
        setPlaybackState(
            PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f)
                .setActions(PlaybackState.ACTION_PLAY_PAUSE).build(),
        )
    }

    private var following: Job? = null

    /** Active while [state] is Connected. */
    fun attach(state: Flow<SessionState>) {
        following?.cancel()
        following = CoroutineScope(Dispatchers.Main.immediate).launch {
            state.collect { mediaSession.isActive = it == SessionState.Connected }
        }
    }

    fun detach() {
        following?.cancel()
        following = null
        target.stopTalking()
        mediaSession.release()
    }
}
