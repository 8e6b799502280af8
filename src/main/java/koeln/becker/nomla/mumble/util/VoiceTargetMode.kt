package koeln.becker.nomla.mumble.util

/** What a voice target id means when talking: 0 is normal talk, 1..30 a whisper, 31 the loopback. */
enum class VoiceTargetMode {
    NORMAL,
    WHISPER,
    LOOPBACK;

    companion object {
        private const val LOOPBACK_ID = 31

        fun fromId(id: Byte): VoiceTargetMode = when (id.toInt()) {
            0 -> NORMAL
            LOOPBACK_ID -> LOOPBACK
            else -> WHISPER
        }
    }
}
