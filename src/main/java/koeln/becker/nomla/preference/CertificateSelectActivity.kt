/*
 * Loads the stored certificates on the repository's io call, then shows a single-choice dialog
 * over them and writes the chosen id to the settings. The id list and the name list are built in
 * step, so one index picks both a label and its id. Either choosing a row or cancelling ends the
 * activity.
 */
package koeln.becker.nomla.preference

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.db.NomlaRepository
import kotlinx.coroutines.launch

private const val TEXT_SIZE_SP = 16f

/**
 * Chooses the client certificate to log in with: a dialog lists "no certificate" and the stored
 * certificates, the current choice checked. Picking one stores it in the [Settings] and finishes.
 */
class CertificateSelectActivity : AppCompatActivity() {

    /**
     * Stays null until the certificates have loaded and the dialog is shown; onDestroy uses it to
     * dismiss the dialog.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        lifecycleScope.launch {
            val certificates = NomlaRepository.get(this@CertificateSelectActivity).io { certificates }
            // A null id at position 0 pairs with the no-certificate label; two stored certificates
            // a and b give [null, a.id, b.id].
            val ids = listOf(null) + certificates.map { it.id }
            val names = listOf(getString(R.string.no_certificate)) + certificates.map { it.name }
            val settings = Settings.getInstance(this@CertificateSelectActivity)
            val items = object : ArrayAdapter<String>(
                this@CertificateSelectActivity, android.R.layout.simple_list_item_single_choice, names,
            ) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                    super.getView(position, convertView, parent).also {
                        (it as TextView).setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP)
                    }
            }
            dialog = MaterialAlertDialogBuilder(this@CertificateSelectActivity)
                .setTitle(R.string.pref_certificate_title)
                .setSingleChoiceItems(items, ids.indexOf(settings.certificateId)) { _, which ->
                    settings.certificateId = ids[which]
                    finish()
                }
                .setOnCancelListener { finish() }
                .show()
        }
    }

    override fun onDestroy() {
        // Keeps the dialog from outliving the activity that shows it.
        dialog?.dismiss()
        dialog = null
        super.onDestroy()
    }
}
