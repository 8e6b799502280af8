package koeln.becker.nomla.mumble.net

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Provider
import java.security.cert.Certificate
import java.security.cert.X509Certificate

import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.pkcs.Pfx
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * The client certificates as PKCS#12 files. The app stores them without a password (an empty
 * one); a password is only taken when a file is imported and only given when one is exported.
 * The key stores this object hands out hold their keys under the empty password.
 */
object Pkcs12Certificates {

    /** The provider that signs and converts generated certificates. */
    val PROVIDER: Provider = BouncyCastleProvider()

    private const val TYPE = "PKCS12"

    private val NO_PASSWORD = CharArray(0)

    /** A PKCS#12 file, without a password, holding [key] and its [chain] under [alias]. */
    fun writeUnprotected(alias: String, key: PrivateKey, chain: List<X509Certificate>): ByteArray {
        val keyStore = emptyStore()
        keyStore.setKeyEntry(alias, key, NO_PASSWORD, chain.toTypedArray<Certificate>())
        return store(keyStore, NO_PASSWORD)
    }

    /** A stored certificate, written again without a password for export. */
    fun exportWithoutPassword(data: ByteArray): ByteArray =
        storeWithoutPassword(load(data.inputStream(), NO_PASSWORD))

    /** A stored certificate, written again with [password] for export. */
    fun exportWithPassword(data: ByteArray, password: CharArray): ByteArray =
        store(copy(load(data.inputStream(), NO_PASSWORD), NO_PASSWORD, password), password)

    /** Whether [bytes] are a PKCS#12 file (a DER PFX), whether or not its password is known. */
    fun isPkcs12(bytes: ByteArray): Boolean = try {
        // getInstance also refuses a PFX of another version than 3.
        val contentType = Pfx.getInstance(ASN1Primitive.fromByteArray(bytes)).authSafe.contentType
        contentType == PKCSObjectIdentifiers.data || contentType == PKCSObjectIdentifiers.signedData
    } catch (e: IOException) {
        false
    } catch (e: RuntimeException) {
        // Well-formed DER of another structure fails the PFX cast.
        false
    }

    /**
     * Reads a PKCS#12 file protected by [password] (empty for none). The returned store holds
     * the same entries, with the keys under the empty password.
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun load(input: InputStream, password: CharArray): KeyStore {
        val keyStore = KeyStore.getInstance(TYPE)
        keyStore.load(input, password)
        return copy(keyStore, password, NO_PASSWORD)
    }

    /** Writes a store from [load] as a PKCS#12 file without a password. */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun storeWithoutPassword(keyStore: KeyStore): ByteArray = store(keyStore, NO_PASSWORD)

    private fun emptyStore(): KeyStore = KeyStore.getInstance(TYPE).apply { load(null, null) }

    /** A new store with the entries of [source], keys moved from [from] to the password [to]. */
    private fun copy(source: KeyStore, from: CharArray, to: CharArray): KeyStore {
        val target = emptyStore()
        for (alias in source.aliases().toList()) {
            if (source.isKeyEntry(alias)) {
                target.setKeyEntry(alias, source.getKey(alias, from), to, source.getCertificateChain(alias))
            } else {
                target.setCertificateEntry(alias, source.getCertificate(alias))
            }
        }
        return target
    }

    private fun store(keyStore: KeyStore, password: CharArray): ByteArray =
        ByteArrayOutputStream().also { keyStore.store(it, password) }.toByteArray()
}
