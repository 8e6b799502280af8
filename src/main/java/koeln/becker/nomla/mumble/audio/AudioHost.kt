/*
 * Bundles what AudioHandler takes from its host; with diagnostics left null, AudioHandler builds
 * no capture or playback taps.
 */
package koeln.becker.nomla.mumble.audio

import android.content.Context
import koeln.becker.nomla.mumble.diagnostics.DiagnosticsHub
import koeln.becker.nomla.mumble.util.NomlaLogger

class AudioHost(
    val context: Context,
    val logger: NomlaLogger,
    val encodeListener: AudioHandler.AudioEncodeListener,
    val outputListener: AudioOutput.AudioOutputListener,
    val diagnostics: DiagnosticsHub? = null,
)
