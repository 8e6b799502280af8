/*
 * Activity that, once created, clears NomlaTrustStore, posts a confirmation message and finishes
 * at once.
 */
package koeln.becker.nomla.preference

import android.os.Bundle

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

import koeln.becker.nomla.R
import koeln.becker.nomla.ui.AppMessages
import koeln.becker.nomla.util.NomlaTrustStore

class ServerCertificateClearActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        NomlaTrustStore.clearTrustStore(this)
        AppMessages.post(
            this,
            R.string.trust_cleared
        )
        finish()
    }
}
