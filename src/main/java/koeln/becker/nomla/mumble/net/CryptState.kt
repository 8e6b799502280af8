package koeln.becker.nomla.mumble.net

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** AES works on 16-byte blocks; Mumble's key and nonces have that size too. */
private const val BLOCK = 16

/** The 4-byte datagram header: the low byte of the IV, then the first 3 bytes of the tag. */
private const val HEADER_BYTES = 4
private const val TAG_BYTES = 3

/** OCB2's GF(2^128) reduction constant, xored in when doubling carries out of the top bit. */
private const val GF_REDUCTION = 0x87

/** The IV window: a packet up to this many IVs older than the newest counts as late, not replayed. */
private const val LATE_WINDOW = 30
private const val BYTE_VALUES = 256
private const val HALF_BYTE_VALUES = 128

/**
 * The crypt state of Mumble's UDP channel: OCB2-AES128 keyed by the server's CryptSetup, with
 * Mumble's own packet layout (`[IV low byte][3 tag bytes][ciphertext]`), its IV bookkeeping for
 * lost, late and replayed packets, and the counter-measure against the OCB2 forgery of
 * eprint.iacr.org/2019/311 (section 9). The client encrypts with the client nonce and decrypts
 * with the server nonce.
 *
 * [encrypt] and [decrypt] may run on different threads; each call is atomic.
 */
internal class CryptState {

    private val encryptIv = ByteArray(BLOCK)
    private val decryptIv = ByteArray(BLOCK)

    /** For each IV low byte, the second IV byte it was last accepted with: replays are refused. */
    private val decryptHistory = ByteArray(BYTE_VALUES)

    private var aesEncrypt: Cipher? = null
    private var aesDecrypt: Cipher? = null

    /** True once a key is set. */
    @Volatile
    var isValid = false
        private set

    // Receive quality, as Mumble reports it in its Ping: decrypted, late and lost packets, and
    // the resyncs the server sent.
    @Volatile var good = 0; private set
    @Volatile var late = 0; private set
    @Volatile var lost = 0; private set
    @Volatile var resync = 0; private set

    /** Sets the key and both IVs, as the server's full CryptSetup gives them. */
    @Synchronized
    fun setKey(key: ByteArray, clientNonce: ByteArray, serverNonce: ByteArray) {
        require(key.size == BLOCK && clientNonce.size == BLOCK && serverNonce.size == BLOCK) {
            "CryptSetup key and nonces must be $BLOCK bytes"
        }
        val spec = SecretKeySpec(key, "AES")
        aesEncrypt = Cipher.getInstance(AES_ECB).apply { init(Cipher.ENCRYPT_MODE, spec) }
        aesDecrypt = Cipher.getInstance(AES_ECB).apply { init(Cipher.DECRYPT_MODE, spec) }
        clientNonce.copyInto(encryptIv)
        serverNonce.copyInto(decryptIv)
        decryptHistory.fill(0)
        isValid = true
    }

    /** A resync from the server: the IV it encrypts with now. */
    @Synchronized
    fun setDecryptIv(serverNonce: ByteArray) {
        require(serverNonce.size == BLOCK) { "CryptSetup nonce must be $BLOCK bytes" }
        serverNonce.copyInto(decryptIv)
        resync++
    }

    /** The IV we encrypt with, which the server asks for when it lost track. */
    @Synchronized
    fun encryptIv(): ByteArray = encryptIv.copyOf()

    /**
     * Encrypts [length] bytes of [source] into [destination], which needs `length + 4` bytes.
     * Each call advances the IV.
     */
    @Synchronized
    fun encrypt(source: ByteArray, length: Int, destination: ByteArray) {
        check(isValid) { "No crypt key" }
        increment(encryptIv, 0)
        val tag = ByteArray(BLOCK)
        ocbEncrypt(source, length, destination, HEADER_BYTES, encryptIv, tag)
        destination[0] = encryptIv[0]
        System.arraycopy(tag, 0, destination, 1, TAG_BYTES)
    }

    /**
     * Decrypts the datagram in the first [length] bytes of [source] into [destination] (which
     * needs `length - 4` bytes). False, with the state left as it was, for a datagram that is too
     * short, replayed, from too far back, or whose tag does not match.
     */
    @Synchronized
    fun decrypt(source: ByteArray, length: Int, destination: ByteArray): Boolean {
        if (!isValid || length < HEADER_BYTES) return false
        val saved = decryptIv.copyOf()
        val ivByte = source[0].toInt() and 0xFF
        val current = decryptIv[0].toInt() and 0xFF
        var restore = false
        var lateCount = 0
        var lostCount = 0

        if ((current + 1) and 0xFF == ivByte) {
            // The next packet in order.
            decryptIv[0] = ivByte.toByte()
            if (ivByte < current) increment(decryptIv, 1)
        } else {
            // Out of order, lost packets in between, or a replay.
            var diff = ivByte - current
            if (diff > HALF_BYTE_VALUES) diff -= BYTE_VALUES else if (diff < -HALF_BYTE_VALUES) diff += BYTE_VALUES
            when {
                diff > -LATE_WINDOW && diff < 0 -> {
                    // Late: decrypt with the older IV, then keep the newest one.
                    lateCount = 1
                    lostCount = -1
                    decryptIv[0] = ivByte.toByte()
                    // From the previous round of the low byte (the last was 0x02, this is 0xFF).
                    if (ivByte > current) decrement(decryptIv, 1)
                    restore = true
                }
                diff > 0 -> {
                    lostCount = diff - 1
                    decryptIv[0] = ivByte.toByte()
                    if (ivByte < current) increment(decryptIv, 1)
                }
                else -> return false
            }
            if (decryptHistory[ivByte] == decryptIv[1]) {
                saved.copyInto(decryptIv)
                return false
            }
        }

        val tag = ByteArray(BLOCK)
        val plainLength = length - HEADER_BYTES
        val authentic = ocbDecrypt(source, HEADER_BYTES, plainLength, destination, decryptIv, tag)
        if (!authentic || !tagMatches(tag, source)) {
            saved.copyInto(decryptIv)
            return false
        }
        decryptHistory[ivByte] = decryptIv[1]
        if (restore) saved.copyInto(decryptIv)
        good++
        late += lateCount
        lost = maxOf(0, lost + lostCount)
        return true
    }

    private fun tagMatches(tag: ByteArray, source: ByteArray): Boolean =
        (0 until TAG_BYTES).all { tag[it] == source[1 + it] }

    /**
     * OCB2 encryption of [length] bytes of [plain] into [out] from [outOffset] on, with the tag
     * in [tag]. A second-to-last block that is zero but for its last byte (the forgery's
     * precondition, and common in digital silence) gets one bit flipped in the encryption and the
     * checksum, as Mumble does, so the packet still decrypts.
     */
    private fun ocbEncrypt(plain: ByteArray, length: Int, out: ByteArray, outOffset: Int, nonce: ByteArray, tag: ByteArray) {
        val delta = aes(nonce)
        val checksum = ByteArray(BLOCK)
        val tmp = ByteArray(BLOCK)
        var remaining = length
        var pos = 0
        while (remaining > BLOCK) {
            val flipABit = remaining - BLOCK <= BLOCK && (0 until BLOCK - 1).all { plain[pos + it].toInt() == 0 }
            double(delta)
            for (i in 0 until BLOCK) tmp[i] = (delta[i].toInt() xor plain[pos + i].toInt()).toByte()
            if (flipABit) tmp[0] = (tmp[0].toInt() xor 1).toByte()
            aesInPlace(tmp)
            for (i in 0 until BLOCK) {
                out[outOffset + pos + i] = (delta[i].toInt() xor tmp[i].toInt()).toByte()
                checksum[i] = (checksum[i].toInt() xor plain[pos + i].toInt()).toByte()
            }
            if (flipABit) checksum[0] = (checksum[0].toInt() xor 1).toByte()
            remaining -= BLOCK
            pos += BLOCK
        }
        val pad = finalPad(delta, remaining)
        // The last (partial) block, padded with the pad's own bytes, goes into the checksum.
        for (i in 0 until BLOCK) tmp[i] = if (i < remaining) plain[pos + i] else pad[i]
        for (i in 0 until BLOCK) checksum[i] = (checksum[i].toInt() xor tmp[i].toInt()).toByte()
        for (i in 0 until remaining) out[outOffset + pos + i] = (pad[i].toInt() xor tmp[i].toInt()).toByte()
        computeTag(delta, checksum, tag)
    }

    /**
     * OCB2 decryption of [length] bytes of [encrypted] from [offset] on into [plain]. False when
     * the last block has the forgery's shape (the tag is still computed).
     */
    private fun ocbDecrypt(encrypted: ByteArray, offset: Int, length: Int, plain: ByteArray, nonce: ByteArray, tag: ByteArray): Boolean {
        val delta = aes(nonce)
        val checksum = ByteArray(BLOCK)
        val tmp = ByteArray(BLOCK)
        var remaining = length
        var pos = 0
        while (remaining > BLOCK) {
            double(delta)
            for (i in 0 until BLOCK) tmp[i] = (delta[i].toInt() xor encrypted[offset + pos + i].toInt()).toByte()
            checkNotNull(aesDecrypt).update(tmp, 0, BLOCK, tmp, 0)
            for (i in 0 until BLOCK) {
                plain[pos + i] = (delta[i].toInt() xor tmp[i].toInt()).toByte()
                checksum[i] = (checksum[i].toInt() xor plain[pos + i].toInt()).toByte()
            }
            remaining -= BLOCK
            pos += BLOCK
        }
        val pad = finalPad(delta, remaining)
        for (i in 0 until BLOCK) {
            val c = if (i < remaining) encrypted[offset + pos + i].toInt() else 0
            tmp[i] = (c xor pad[i].toInt()).toByte()
            checksum[i] = (checksum[i].toInt() xor tmp[i].toInt()).toByte()
        }
        for (i in 0 until remaining) plain[pos + i] = tmp[i]
        // The forgery needs the last block to decrypt to delta (but for the length byte).
        val forged = (0 until BLOCK - 1).all { tmp[it] == delta[it] }
        computeTag(delta, checksum, tag)
        return !forged
    }

    /** Doubles delta and encrypts it with the bit length of the last block: the pad. */
    private fun finalPad(delta: ByteArray, remaining: Int): ByteArray {
        double(delta)
        val pad = ByteArray(BLOCK)
        val bits = remaining * Byte.SIZE_BITS
        pad[BLOCK - 2] = (bits ushr Byte.SIZE_BITS).toByte()
        pad[BLOCK - 1] = bits.toByte()
        for (i in 0 until BLOCK) pad[i] = (pad[i].toInt() xor delta[i].toInt()).toByte()
        aesInPlace(pad)
        return pad
    }

    /** tag = AES(3·delta xor checksum). */
    private fun computeTag(delta: ByteArray, checksum: ByteArray, tag: ByteArray) {
        val doubled = delta.copyOf()
        double(doubled)
        for (i in 0 until BLOCK) tag[i] = (delta[i].toInt() xor doubled[i].toInt() xor checksum[i].toInt()).toByte()
        aesInPlace(tag)
    }

    private fun aes(block: ByteArray): ByteArray = block.copyOf().also { aesInPlace(it) }

    private fun aesInPlace(block: ByteArray) {
        checkNotNull(aesEncrypt).update(block, 0, BLOCK, block, 0)
    }

    private companion object {
        const val AES_ECB = "AES/ECB/NoPadding"

        /** Multiplies [block], a big-endian element of GF(2^128), by x. */
        fun double(block: ByteArray) {
            val carry = (block[0].toInt() and 0x80) != 0
            for (i in 0 until BLOCK - 1) {
                block[i] = ((block[i].toInt() shl 1) or ((block[i + 1].toInt() and 0xFF) ushr 7)).toByte()
            }
            block[BLOCK - 1] = ((block[BLOCK - 1].toInt() shl 1) xor (if (carry) GF_REDUCTION else 0)).toByte()
        }

        /** Adds one to the little-endian counter in [iv] from byte [from] on. */
        fun increment(iv: ByteArray, from: Int) {
            for (i in from until BLOCK) {
                iv[i]++
                if (iv[i].toInt() != 0) return
            }
        }

        /** Subtracts one from the little-endian counter in [iv] from byte [from] on. */
        fun decrement(iv: ByteArray, from: Int) {
            for (i in from until BLOCK) {
                val before = iv[i]
                iv[i]--
                if (before.toInt() != 0) return
            }
        }
    }
}
