package koeln.becker.nomla.mumble.net

import java.io.OutputStream
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Calendar
import java.util.Date

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.operator.OperatorCreationException
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

private const val RSA_KEY_BITS = 2048

/**
 * Generates a new self-signed certificate for Mumble client authentication
 * and writes it to the provided output stream in PKCS#12 format.
 */
object NomlaCertificateGenerator {

    private const val ISSUER = "CN=Nomla Client"
    private const val ALIAS = "Nomla Key"
    private const val YEARS_VALID = 20

    /**
     * Generate a new self-signed certificate key pair, write it to the
     * given output and return the certificate.
     */
    fun generateCertificate(output: OutputStream): X509Certificate {
        // The same provider builds the signer and converts the certificate.
        val provider = Pkcs12Certificates.PROVIDER
        // generate a key pair
        val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
        keyPairGenerator.initialize(RSA_KEY_BITS, SecureRandom())
        val keyPair = keyPairGenerator.generateKeyPair()
        // An RSA public key encodes as X.509 SubjectPublicKeyInfo, so it parses directly.
        val keyInfo = SubjectPublicKeyInfo.getInstance(keyPair.public.encoded)

        // build a self-signed certificate
        val sigAlgId = "SHA1withRSA"
        val contentSigner = try {
            JcaContentSignerBuilder(sigAlgId)
                .setProvider(provider)
                .build(keyPair.private)
        } catch (e: OperatorCreationException) {
            // Rethrown so callers handle only GeneralSecurityException for signer setup.
            throw GeneralSecurityException(e)
        }

        val notBefore = Date()
        val cal: Calendar = Calendar.getInstance()
        cal.time = notBefore
        // Validity runs from now to the same moment twenty calendar years later.
        cal.add(Calendar.YEAR, YEARS_VALID)
        val notAfter = cal.time

        // Issuer and subject share one name, as the certificate is self-signed; the serial is
        // always 1.
        val v3Bldr = X509v3CertificateBuilder(
            X500Name(ISSUER),
            BigInteger.ONE,
            notBefore,
            notAfter,
            X500Name(ISSUER),
            keyInfo
        )

        val cert = v3Bldr.build(contentSigner)
        val certificate = JcaX509CertificateConverter()
            .setProvider(provider)
            .getCertificate(cert)

        // write to output
        output.write(
            Pkcs12Certificates.writeUnprotected(ALIAS, keyPair.private, listOf(certificate))
        )
        // The returned certificate is the one written alongside the private key.
        return certificate
    }
}
