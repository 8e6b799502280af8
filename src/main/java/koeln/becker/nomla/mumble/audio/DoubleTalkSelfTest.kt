package koeln.becker.nomla.mumble.audio

// 10 ms frames at 48 kHz.
private const val DEFAULT_LISTEN_FRAMES = 600
private const val DEFAULT_READING_INTERVAL_FRAMES = 5
private const val ECHO_TAIL_FRAMES = 50
/**
 * 480 samples is 10 ms at 48 kHz, so 600 listen frames last six seconds.
 */
private const val FRAME = 480
private const val FRAMES_PER_SECOND = 100
private const val JOIN_TIMEOUT_MS = 500L
private const val LISTEN_SETTLE_FRAMES = 100
private const val MIN_COUNTED_FRAMES = 50
private const val PERCENT = 100
private const val TAG = "DoubleTalkSelfTest"
private const val VOICED_RANGE_DB = 40f
