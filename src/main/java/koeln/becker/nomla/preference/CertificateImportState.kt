package koeln.becker.nomla.preference

/** Viewmodel state of [CertificateImportActivity]. */
sealed interface CertificateImportState {
    /** Nothing to do */
    data object Idle : CertificateImportState

    /** Viewmodel is working, activity stays open until finished */
    data object Working : CertificateImportState

    /** User needs to enter certificate password. This stays active until the password was entered or the ui cancelled it */
    class NeedsPassword(val fileName: String) : CertificateImportState

    /** Viewmodel has finished its work and so the UI */
    data object Finished : CertificateImportState
}
