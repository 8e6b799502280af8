@file:JvmName("DiagnosticsHubKt")

package koeln.becker.nomla.mumble.diagnostics

import koeln.becker.nomla.mumble.audio.capture.WebRtcApmPreprocessor

private const val CAPTURE_RATE = 48_000
private const val FRAME_SAMPLES = 480
/**
 * 48000 / 480 = 100 frames per second, which is 10 ms per frame.
 */
private const val FRAMES_PER_SECOND = CAPTURE_RATE / FRAME_SAMPLES
private const val LIVE_SPEAKER_IDLE_NANOS = 1_000_000_000L
private const val MS_PER_SECOND = 1_000L
private const val NANOS_PER_MS = 1_000_000.0
private const val NANOS_PER_SECOND = 1_000_000_000L
private const val NO_SESSION = -1
private const val UNTRACKED_CAPACITY = 64

/**
 * Reads the APM's statistics, together with the level change across the APM
 * stage (APM output minus its input stage) when that stage is present.
 */
internal fun echoReading(
    processor: WebRtcApmPreprocessor,
    present: Set<SendStage>,
    meters: Array<LevelMeter>,
): EchoReading? {
    // There is one slot for each statistics index, ERL through DELAY, defined in DiagnosticsHub.
    val stats = FloatArray(6)
    // When no statistics are copied, the whole echo reading is null rather than filled with zeros.
    if (!processor.copyStatistics(stats)) return null
    val erl = stats[DiagnosticsHub.ERL]
    val erle = stats[DiagnosticsHub.ERLE]
    val divergent = stats[DiagnosticsHub.DIVERGENT]
    val delayMedianMs = stats[DiagnosticsHub.DELAY_MEDIAN]
    val delayStdMs = stats[DiagnosticsHub.DELAY_STD]
    val delayMs = stats[DiagnosticsHub.DELAY]
    // The APM's input is the resampled signal when resampling is present, the raw mic otherwise.
    val input =
        if (SendStage.RESAMPLED in present) {
            SendStage.RESAMPLED
        } else {
            SendStage.MIC_RAW
        }
    val apmChangeDb: Float? =
        if (SendStage.APM in present) {
            // This is a difference of dBFS levels. With the APM output at -26 and its input at
            // -20, the result is -6, meaning the APM lowered the level by 6 dB.
            meters[SendStage.APM.ordinal].rmsDbfs - meters[input.ordinal].rmsDbfs
        } else {
            null
        }
    return EchoReading(
        erl,
        erle,
        divergent,
        delayMedianMs,
        delayStdMs,
        delayMs,
        apmChangeDb,
    )
}
