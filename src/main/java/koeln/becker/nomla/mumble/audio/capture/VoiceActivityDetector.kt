package koeln.becker.nomla.mumble.audio.capture

import koeln.becker.nomla.mumble.audio.PcmLevel

/** Every [VoiceActivityDetector.isVoice] call is one frame of this length. */
private const val FRAME_MS = 10

/** Where the adaptive noise floor and speech level start before they have heard anything. */
private const val INITIAL_FLOOR_DBFS = -60f
private const val INITIAL_SPEECH_DBFS = -25f

/** The adaptive noise floor never sinks below this, so digital silence cannot drag it down. */
private const val LOWEST_FLOOR_DBFS = -90f

/** Share of the way to a quieter level the floor moves per frame. */
private const val FLOOR_FALL = 0.5f

/** dB per frame the floor may rise towards a louder level: 5 dB per second. */
private const val FLOOR_RISE_DB = 0.05f

/** Share of the way to a speech frame's level the speech estimate moves per frame. */
private const val SPEECH_ADAPT = 0.05f

/** Speech and floor closer than this cannot be told apart; louder frames count as speech. */
private const val MIN_SPREAD_DB = 10f

/**
 * The voice gate: decides per 10 ms frame whether it is voice, with a hangover of
 * [VadConfig.holdMs] after the score drops below [VadConfig.stopThreshold].
 *
 * [VadMode.AMPLITUDE] compares the frame's level, [VadMode.PROBABILITY] the capture chain's speech
 * probability (the level's, when the chain has none), and [VadMode.ADAPTIVE] the level against a
 * threshold between a tracked noise floor and speech level. [isVoice] runs on the capture thread;
 * the readings may be read from any thread.
 */
class VoiceActivityDetector(config: VadConfig = VadConfig()) {
    /** Read once per frame, so a new config takes effect with the next frame. */
    @Volatile
    var config: VadConfig = config

    /** The level of the last frame, dBFS. */
    @Volatile
    var lastLevelDbfs: Float = PcmLevel.SILENCE_DBFS
        private set

    /** Whether the gate is open, possibly held open below the threshold. */
    @Volatile
    var isTalking: Boolean = false
        private set

    /** The adaptive noise floor, dBFS. */
    @Volatile
    var floorDbfs: Float = INITIAL_FLOOR_DBFS
        private set

    /** The adaptive speech level, dBFS. */
    @Volatile
    var speechDbfs: Float = INITIAL_SPEECH_DBFS
        private set

    /** The adaptive opening threshold, dBFS. */
    val thresholdDbfs: Float
        get() = between(config.startThreshold)

    /** Whether speech and noise floor are too close for the adaptive gate to tell apart. */
    val tooClose: Boolean
        get() = speechDbfs - floorDbfs < MIN_SPREAD_DB

    /** Frames the gate stays open before it closes. */
    private var holdLeft = 0

    /**
     * Whether the frame of [length] leading samples of [pcm] is voice; [vadProbability] is the
     * capture chain's speech probability, or null when it has none.
     */
    fun isVoice(pcm: ShortArray, length: Int, vadProbability: Float?): Boolean {
        val config = config
        val level = PcmLevel.dbfs(pcm, length)
        lastLevelDbfs = level
        val opens: Boolean
        val stays: Boolean
        when (config.mode) {
            VadMode.AMPLITUDE -> {
                opens = level >= scoreToDbfs(config.startThreshold)
                stays = level >= scoreToDbfs(config.stopThreshold)
            }
            VadMode.PROBABILITY -> {
                val probability = vadProbability ?: LevelToProbability.fromDbfs(level)
                opens = probability >= config.startThreshold
                stays = probability >= config.stopThreshold
            }
            VadMode.ADAPTIVE -> {
                track(level)
                opens = level >= between(config.startThreshold)
                stays = level >= between(config.stopThreshold)
            }
        }
        val talking = when {
            if (isTalking) stays else opens -> {
                holdLeft = config.holdMs / FRAME_MS
                true
            }
            // Below the stop threshold an open gate is held for the hangover.
            isTalking && holdLeft > 0 -> {
                holdLeft--
                true
            }
            else -> false
        }
        isTalking = talking
        return talking
    }

    /** The floor falls quickly to quieter frames and creeps up; loud frames teach the speech level. */
    private fun track(level: Float) {
        val floor = floorDbfs
        floorDbfs = if (level < floor) {
            maxOf(LOWEST_FLOOR_DBFS, floor + (level - floor) * FLOOR_FALL)
        } else {
            minOf(level, floor + FLOOR_RISE_DB)
        }
        if (level > floorDbfs + MIN_SPREAD_DB) speechDbfs += (level - speechDbfs) * SPEECH_ADAPT
    }

    /** The level [score] of the way from the floor to the speech level. */
    private fun between(score: Float): Float = floorDbfs + (speechDbfs - floorDbfs) * score

    companion object {
        /**
         * The level an amplitude score stands for: the inverse of [LevelToProbability.fromDbfs],
         * so 0 is -45 dBFS and 1 is -23.3 dBFS.
         */
        fun scoreToDbfs(score: Float): Float =
            LevelToProbability.SILENCE_DBFS + score * (LevelToProbability.FULL_DBFS - LevelToProbability.SILENCE_DBFS)
    }
}
