package koeln.becker.nomla.mumble.net

/**
 * Sequential wire-format decoder over a byte region, tracking a cursor and a failure flag.
 *
 * Value encodings:
 *  - [readVarint]        — protobuf base-128 LEB128 (field tag keys, length prefixes)
 *  - [readMumbleVarint]  — Mumble's prefix-length integer
 *  - [readFixed32]       — little-endian 32-bit value
 *
 * Plus generic primitives ([next], [readLength], [skip], [remaining]).
 */
internal class WireReader {
  var pos: Int = 0 // current read offset
  private var limit = 0 // one past the last readable offset
  private var data: ByteArray = EMPTY
  var ok: Boolean = true // cleared on any malformed/truncated read
    private set

  val remaining: Int get() = limit - pos

  fun start(data: ByteArray, offset: Int, limit: Int) {
    this.data = data
    pos = offset
    // Clamping to the array size means a caller's oversized limit can never index past the end of
    // data.
    this.limit = minOf(limit, data.size)
    // A region that starts past its own end is ill-formed: fail it up front so it cannot appear `ok`
    // even if it is never read.
    ok = offset <= this.limit
  }

  /** Next raw byte as 0..255, or 0 (and failure) at end. */
  fun next(): Int {
    if (pos >= limit) {
      ok = false
      // Returning 0 at the end lets decoding continue without exceptions, so callers check ok once
      // afterwards.
      return 0
    }
    return data[pos++].toInt() and 0xFF
  }

  /**
   * Mumble's variable-length integer (NOT protobuf LEB128). First byte uses its high bits as a
   * unary length mask.
   */
  fun readMumbleVarint(): Long {
    var i = next().toLong()
    var negated = false
    // each 0xF8 prefix toggles negation of the value that follows
    while ((i and 0xFC) == 0xF8L) {
      negated = !negated
      i = next().toLong()
    }
    var extraBytes = 0
    when {
      (i and 0x80) == 0L -> i = i and 0x7FL
      (i and 0xC0) == 0x80L -> {
        extraBytes = 1
        i = i and 0x3FL
      }
      (i and 0xE0) == 0xC0L -> {
        extraBytes = 2
        i = i and 0x1FL
      }
      (i and 0xF0) == 0xE0L -> {
        extraBytes = 3
        i = i and 0x0FL
      }
      (i and 0xFC) == 0xF0L -> {
        extraBytes = 4
        // 0xF0 to 0xF3 mean a 4-byte value follows, and the two low bits are dropped.
        i = 0L
      }
      (i and 0xFC) == 0xF4L -> {
        extraBytes = 8
        i = 0L
      }
      else -> {
        extraBytes = 0
        // Bytes 0xFC to 0xFF encode small negatives, for example 0xFC gives inv(0) = -1 and 0xFD
        // gives -2.
        i = (i and 0x03L).inv()
      }
    }
    while (extraBytes-- > 0) {
      i = (i shl 8) or next().toLong()
    }
    if (negated) {
      i = i.inv()
    }
    return i
  }

  /**
   * Protobuf base-128 LEB128 varint, up to 64 bits. Fails on truncation or a 10-byte-overflow.
   */
  fun readVarint(): Long {
    var r = 0L
    var shift = 0
    // Shifts 0 to 63 allow at most ten bytes; a continuation bit on the tenth fails the read.
    while (shift < 64) {
      val b = next()
      r = r or ((b and 0x7F).toLong() shl shift)
      if ((b and 0x80) == 0) {
        return r
      }
      shift += 7
    }
    ok = false
    return 0L
  }

  /**
   * Length prefix used by length-delimited fields: a protobuf varint that must fit in the buffer.
   */
  fun readLength(): Int {
    val v = readVarint()
    // A negative v comes from bit 63 being set; exceeding remaining means the field is truncated.
    if (v < 0 || v > remaining) {
      ok = false
      return 0
    }
    return v.toInt()
  }

  /** 32-bit little-endian value. */
  fun readFixed32(): Int {
    var r = 0
    for (idx in 0 until 4) {
      r = r or (this.next() shl (idx * 8))
    }
    return r
  }

  /** Skip an unknown field's value of the given protobuf wire type. */
  fun skip(wireType: Int) {
    val count = when (wireType) {
      0 -> {
        readVarint()
        0
      }
      1 -> 8
      2 -> readLength()
      5 -> 4
      else -> {
        ok = false
        0
      }
    }
    if (count > remaining) {
      ok = false
    } else {
      pos += count
    }
  }

  private companion object {
    val EMPTY = ByteArray(0)
  }
}
