package koeln.becker.nomla.mumble.util

/**
 * Mumble protocol version numbers: v1 packs major.minor.patch into 16/8/8 bits, v2 into the upper
 * 16/16/16 bits of a long.
 */
object MumbleVersion {
    /** The protocol version this client speaks: 1.5.0, so it gets the protobuf UDP dialect where the server has it. */
    val CLIENT_V2: Long = v2(1, 5, 0)

    fun v2(major: Int, minor: Int, patch: Int): Long =
        (major.toLong() shl 48) or (minor.toLong() shl 32) or (patch.toLong() shl 16)

    fun v1(major: Int, minor: Int, patch: Int): Int = (major shl 16) or (minor shl 8) or patch

    /** A v1 version as v2, for servers that announce only v1. */
    fun v1ToV2(v1: Int): Long = v2(v1 ushr 16, (v1 ushr 8) and 0xff, v1 and 0xff)

    /** The v1 form of a v2 version, as sent beside it to older servers. */
    fun v2ToV1(v2: Long): Int =
        v1((v2 ushr 48).toInt(), ((v2 ushr 32) and 0xffff).toInt(), ((v2 ushr 16) and 0xffff).toInt())

    /** A v2 version as major.minor.patch. */
    fun name(v2: Long): String = "${v2 ushr 48}.${(v2 ushr 32) and 0xffff}.${(v2 ushr 16) and 0xffff}"
}
