/*
 * Decides transmission per frame by passing the samples and any VAD probability to the detector.
 * The mode keeps no settings of its own.
 */
package koeln.becker.nomla.mumble.audio.inputmode

import koeln.becker.nomla.mumble.audio.capture.InputMode
import koeln.becker.nomla.mumble.audio.capture.VadConfig
import koeln.becker.nomla.mumble.audio.capture.VoiceActivityDetector

/**
 * Audio (voice) activity: fires when the [VoiceActivityDetector] classifies the frame as voice.
 */
class ActivityInputMode(internal val detector: VoiceActivityDetector) : InputMode {
    override fun shouldTransmit(pcm: ShortArray, length: Int, vadProbability: Float?): Boolean =
        detector.isVoice(pcm, length, vadProbability)

    /**
     * Reads and writes the detector's config directly, so it holds no separate copy that could
     * drift.
     */
    var vadConfig: VadConfig
        get() = detector.config
        set(config) { detector.config = config }
}
