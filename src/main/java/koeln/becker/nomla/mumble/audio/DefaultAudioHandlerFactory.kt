/*
 * Builds a session's audio by constructing an AudioHandler from the host, config, params and
 * capture-state callback, starting it, then returning it wrapped in an AudioHandlerAdapter.
 */
package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.audio.capture.CaptureState
import koeln.becker.nomla.mumble.exception.AudioException

/**
 * The production factory: a started, real [AudioHandler], wrapped in an
 * [AudioHandlerAdapter].
 */
object DefaultAudioHandlerFactory : AudioHandlerFactory {
  /**
   * Nothing here catches exceptions, so any failure in constructing or starting the handler
   * reaches the caller.
   */
  @Throws(AudioException::class)
  override fun create(
    host: AudioHost,
    config: AudioConfig,
    params: AudioSessionParams,
    onCaptureState: (CaptureState) -> Unit,
  ): ManagedAudio {
    // The handler is started before wrapping, so the adapter only ever receives a started handler.
    val handler = AudioHandler(host, config, params, onCaptureState).also { it.start() }
    return AudioHandlerAdapter(handler)
  }
}
