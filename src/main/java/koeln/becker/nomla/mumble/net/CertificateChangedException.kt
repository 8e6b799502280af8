package koeln.becker.nomla.mumble.net

import java.security.cert.CertificateException

/**
 * Thrown when the host presents a certificate that differs from the one
 * trusted before for that host.
 */
class CertificateChangedException(val host: String) : CertificateException(
    "The certificate of $host differs from the one trusted before",
)
