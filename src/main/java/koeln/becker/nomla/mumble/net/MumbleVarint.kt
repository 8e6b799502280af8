package koeln.becker.nomla.mumble.net

/**
 * Mumble's varint number encoding, pulled from the next byte via the
 * given source.
 */
inline fun readMumbleVarint(crossinline next: () -> Int): Long {
    // Header byte selecting the prefix type.
    var hdr = next()
    // Each 111110__ prefix negates the varint that follows it.
    var negated = false
    // Each prefix toggles the flag, so two prefixes cancel: F8 F8 05 yields 5.
    while (hdr.toLong() and 0xFc == 0xF8.toLong()) {
        negated = !negated
        hdr = next()
    }
    var header = hdr.toLong()

    var i: Long
    var extraBytes = 0
    if (header and 0x80L == 0L) {  // 0xxxxxxx
        i = header
    } else {
        if (header and 0xC0L == 0x80L) { // 10xxxxxx +1
            i = header and 0x3FL
            extraBytes = 1
        } else {
            if (header and 0xE0L == 0xC0L) { // 110xxxxx +2
                i = header and 0x1FL
                extraBytes = 2
            } else {
                if (header and 0xF0L == 0xE0L) { // 1110xxxx +3
                    i = header and 0x0FL
                    extraBytes = 3
                } else {
                    // The low header bits are dropped; the value comes only from the following
                    // bytes.
                    if (header and 0xFcL == 0xF0L) { // 111100__ +4
                        i = 0
                        extraBytes = 4
                    } else {
                        if (header and 0xFcL == 0xF4L) { // 111101__ +8
                            i = 0
                            extraBytes = 8
                        } else { // 111111pp, interpret pp as negation bits
                            // Headers 0xFC..0xFF yield -1..-4, e.g. 0xFD gives inv(1) = -2.
                            i = (header and 0x03L).inv()
                        }
                    }
                }
            }
        }
    }
    for (j in 0 until extraBytes) {
        val b = next()
        // Big-endian; next must return 0..255, e.g. 0x81 0x02 gives 258.
        i = i shl 8 or b.toLong()
    }
    return if (negated) i.inv() else i
}
