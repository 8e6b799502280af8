package koeln.becker.nomla.preference

import koeln.becker.nomla.db.DatabaseCertificate

/**
 * Where exporting the certificate currently stands.
 */
sealed interface CertificateExportStep
{
	// Loading, CreatingDocument and Exporting show no dialog in the activity.
	data object Loading: CertificateExportStep

	/**
	 * The user picks the certificate.
	 *
	 * Carries the list itself.
	 */
	class Choosing(val certificates: List<DatabaseCertificate>): CertificateExportStep

	/** The user types the password. */
	data object AskingPassword: CertificateExportStep

	/** The file picker is showing; the ViewModel waits for [export][CertificateExportViewModel.export]. */
	data object CreatingDocument: CertificateExportStep

	/** The file is being written. */
	data object Exporting: CertificateExportStep

	// Rendering this step finishes the activity.
	data object Done: CertificateExportStep

	/** [message] is the string resource shown to the user. */
	class Failed(val message: Int): CertificateExportStep
}
