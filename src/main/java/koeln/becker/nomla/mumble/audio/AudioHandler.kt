package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.audio.capture.InputMode
import koeln.becker.nomla.mumble.audio.inputmode.ActivityInputMode
import koeln.becker.nomla.mumble.audio.inputmode.ToggleInputMode
import koeln.becker.nomla.mumble.diagnostics.PipelineDescription
import kotlin.math.max

/**
 * 100 frames per second means each frame covers 10 ms.
 */
private const val FRAMES_PER_SECOND = 100

private const val BITS_PER_BYTE = 8

// Fixed per-packet overhead in bytes
private const val PACKET_OVERHEAD_BYTES = 47

/**
 * Entries on the right of + win, so existing bitrate and frames_per_packet values are replaced.
 */
fun PipelineDescription.withEncoder(bitrate: Int, framesPerPacket: Int): PipelineDescription =
    copy(settings = settings + mapOf("bitrate" to bitrate.toString(), "frames_per_packet" to framesPerPacket.toString()))

fun describePipelineSettings(config: AudioConfig, mode: InputMode): Map<String, String> {
    val settings = config.settings
    val inputModeText = when (mode) {
        is ActivityInputMode -> "voice_activity"
        is ToggleInputMode -> "push_to_talk"
        else -> "continuous"
    }
    // Only voice-activity mode carries a VAD config; other modes report none.
    val vadText = (mode as? ActivityInputMode)?.vadConfig?.toString() ?: "none"

    // linkedMapOf keeps insertion order, so keys appear as listed here.
    return linkedMapOf(
        "input_mode" to inputModeText,
        "input_sample_rate" to settings.inputSampleRate.toString(),
        "noise_suppression" to settings.noiseSuppression.preferenceValue,
        "rnnoise_attenuation_limit_db" to settings.rnnoiseAttenuationLimitDb.toString(),
        "speex_noise_suppress_db" to settings.speexNoiseSuppressDb.toString(),
        "echo_cancellation" to config.echoCancellation.preferenceValue,
        "vad" to vadText,
        "amplitude_boost" to settings.amplitudeBoost.toString(),
        "half_duplex" to config.halfDuplex.toString(),
        "android_noise_suppressor" to settings.androidEffects.noiseSuppressor.toString(),
        "android_automatic_gain_control" to settings.androidEffects.automaticGainControl.toString(),
        "echo_cancellation_voice_call_source" to settings.echoCancellationVoiceCallSource.toString(),
        "opus_fec" to "1",
        "opus_loss_percent" to "10",
        "opus_dtx" to "0",
    )
}

/**
 * Frame counts are only ever raised. Bitrate drops in 1000 steps. The result is floored at 8000,
 * even for a lower input, so it can still exceed maxBandwidth. Example: 72000 at 1 frame with cap
 * 64000 becomes 2 frames, then 44000 (44000 + 19600 ≤ 64000).
 */
fun fitToBandwidth(bitrate: Int, framesPerPacket: Int, maxBandwidth: Int): Pair<Int, Int> {
    var optimizedBitrate = bitrate
    var optimizedFramesPerPacket = framesPerPacket
    if (audioBandwidth(optimizedBitrate, optimizedFramesPerPacket) > maxBandwidth) {
        // Checked first, so low caps send 1 to 3 frames straight to 4.
        if (optimizedFramesPerPacket <= 4 && maxBandwidth <= 32000) {
            optimizedFramesPerPacket = 4
        } else if (optimizedFramesPerPacket == 1 && maxBandwidth <= 64000) {
            optimizedFramesPerPacket = 2
        } else if (optimizedFramesPerPacket == 2 && maxBandwidth <= 48000) {
            optimizedFramesPerPacket = 4
        }

        while (audioBandwidth(optimizedBitrate, optimizedFramesPerPacket) > maxBandwidth && optimizedBitrate > 8000) {
            optimizedBitrate -= 1000
        }
    }

    return max(8000, optimizedBitrate) to optimizedFramesPerPacket
}

fun audioBandwidth(bitrate: Int, framesPerPacket: Int): Int {
    val overhead = PACKET_OVERHEAD_BYTES + framesPerPacket

    // Overhead bits per second: packets per second times overhead bytes in bits
    val overheadBitrate = FRAMES_PER_SECOND * BITS_PER_BYTE / framesPerPacket * overhead
    return bitrate + overheadBitrate
}
