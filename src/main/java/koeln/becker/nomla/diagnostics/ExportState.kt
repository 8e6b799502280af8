/*
 * Sealed set of export states, where only the ready state carries a Uri.
 */
package koeln.becker.nomla.diagnostics

import android.net.Uri

internal sealed interface ExportState {
    data object Idle : ExportState
    data object Running : ExportState
    data class Ready(val uri: Uri) : ExportState
    data object Failed : ExportState
}
