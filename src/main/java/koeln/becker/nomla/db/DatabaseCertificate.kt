package koeln.becker.nomla.db

/**
 * A stored client certificate, without its data ([NomlaDatabase.getCertificateData] reads that).
 */
data class DatabaseCertificate(val id: Long, val name: String)
