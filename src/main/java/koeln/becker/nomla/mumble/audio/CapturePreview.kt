package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.audio.capture.VadConfig
import koeln.becker.nomla.mumble.audio.capture.VadMode
import koeln.becker.nomla.mumble.audio.capture.VoiceActivityDetector

private const val DEFAULT_READING_INTERVAL_FRAMES = 5
private const val FRAMES_PER_SECOND = 100
private const val JOIN_TIMEOUT_MS = 500L
private const val TAG = "CapturePreview"
private const val THREAD_NAME = "nomla-capture-preview"

/**
 * Maps the detector's live state to a [MeterReading] for the given config: the noise floor, speech
 * level and too-close flag are reported only in [VadMode.ADAPTIVE]; in [VadMode.AMPLITUDE] the
 * threshold is the configured start threshold; in [VadMode.PROBABILITY] no threshold is reported.
 */
fun VoiceActivityDetector.meterReading(vadConfig: VadConfig): MeterReading {
    // Read once so the reported level and the too-quiet check use the same value.
    val level = lastLevelDbfs
    val talking = isTalking
    return when (vadConfig.mode) {
        // With no threshold, too quiet is always false.
        VadMode.PROBABILITY -> MeterReading(level, null, null, null, talking, false, false)
        VadMode.AMPLITUDE -> {
            // The start threshold is a score, so it is converted to dBFS to be compared with the
            // level.
            val threshold = VoiceActivityDetector.scoreToDbfs(vadConfig.startThreshold)
            // Too quiet is flagged only while talking, so silence below the threshold never counts
            // as too quiet.
            MeterReading(level, null, null, threshold, talking, talking && level < threshold, false)
        }
        VadMode.ADAPTIVE -> {
            val threshold = thresholdDbfs
            MeterReading(
                levelDbfs = level,
                floorDbfs = floorDbfs,
                speechDbfs = speechDbfs,
                thresholdDbfs = threshold,
                voice = talking,
                holding = talking && level < threshold,
                tooClose = tooClose,
            )
        }
    }
}
