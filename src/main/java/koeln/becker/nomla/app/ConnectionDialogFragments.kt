/*
 * Two dialogs that answer a failed connect: one pins a certificate that no authority vouches for
 * or that has changed, the other stores a re-entered password or name. Both then connect to the
 * server again through startServerConnect. Their arguments hold the server as a Bundle and plain
 * values under the shared keys below, so a recreated dialog rebuilds the same state from
 * requireArguments. Each dialog is built through its newInstance, which writes every key that its
 * onCreateDialog reads with requireNotNull.
 */
package koeln.becker.nomla.app

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import koeln.becker.nomla.R
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.servers.toBundle
import koeln.becker.nomla.servers.toServer
import koeln.becker.nomla.ui.AppMessages
import koeln.becker.nomla.ui.TextInputField
import koeln.becker.nomla.ui.textInputDialog
import koeln.becker.nomla.util.NomlaTrustStore

private const val ARG_CERTIFICATE = "certificate"
private const val ARG_CHANGED = "changed"
private const val ARG_INPUT = "input"

/** The info line above the field. */
private const val ARG_MESSAGE = "message"

private const val ARG_SERVER = "server"
private const val ARG_TITLE = "title"

/**
 * Asks whether to trust the certificate a server presented that no authority vouches for, or that
 * differs from the one pinned for it ([ARG_CHANGED]). Trusting pins it for the server's host and
 * connects again.
 */
class TrustDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val server = requireNotNull(args.getBundle(ARG_SERVER)).toServer()
        // The certificate is stored as its encoded bytes and parsed back into an X509Certificate
        // here.
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(requireNotNull(args.getByteArray(ARG_CERTIFICATE)).inputStream()) as X509Certificate
        val changed = args.getBoolean(ARG_CHANGED)
        // Upper-case hex of the SHA-256 digest of the encoded certificate: 32 bytes of two digits
        // each, joined by colons, for 95 characters in all, such as 0A:1F:….
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
            .joinToString(":") { "%02X".format(it) }
        // The changed flag picks both the title and the message text; the host and the fingerprint
        // fill the message's arguments.
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (changed) R.string.certificate_changed_title else R.string.failure_tls_title)
            .setMessage(
                getString(if (changed) R.string.certificate_changed_message else R.string.untrusted_certificate, server.host, fingerprint),
            )
            .setPositiveButton(R.string.certificate_changed_accept) { _, _ -> trust(server, certificate) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private fun trust(server: Server, certificate: X509Certificate) {
        val context = requireContext().applicationContext
        // If pinning throws either exception, only the failure notice is posted and no new connect
        // starts.
        try {
            NomlaTrustStore.pinCertificate(context, server.host, certificate)
        } catch (e: GeneralSecurityException) {
            return AppMessages.post(context, R.string.trust_add_failed)
        } catch (e: IOException) {
            return AppMessages.post(context, R.string.trust_add_failed)
        }
        // Both the notice and the new connect use the application context taken above, not the
        // dialog's own.
        AppMessages.post(context, R.string.trust_added)
        startServerConnect(context, server)
    }

    companion object {
        /**
         * The server is stored as a Bundle and the certificate as its encoded bytes, the forms
         * that onCreateDialog reads back.
         */
        fun newInstance(server: Server, certificate: X509Certificate, changed: Boolean) = TrustDialogFragment().apply {
            arguments = bundleOf(ARG_SERVER to server.toBundle(), ARG_CERTIFICATE to certificate.encoded, ARG_CHANGED to changed)
        }
    }
}

/**
 * Asks again for the password or the name the server rejected; the answer is stored with the server,
 * which is then connected again.
 */
class ReentryDialogFragment : DialogFragment() {
    /** What the server rejected. */
    enum class Input { PASSWORD, USERNAME }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val server = requireNotNull(args.getBundle(ARG_SERVER)).toServer()
        // The enum is restored from its stored name; newInstance writes input.name, so the two
        // match.
        val input = Input.valueOf(requireNotNull(args.getString(ARG_INPUT)))
        val field = when (input) {
            // The password field starts empty; it is never prefilled with the stored password.
            Input.PASSWORD ->
                TextInputField(requireContext(), getString(R.string.password), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            Input.USERNAME -> TextInputField(requireContext(), getString(R.string.server_username)).also {
                // Prefilled on first creation only; after recreation the field keeps the user's text.
                if (savedInstanceState == null) it.editText.setText(server.username)
            }
        }
        // On confirm, a password is kept exactly as typed while a name has its surrounding
        // whitespace trimmed; the changed copy of the server is then stored and connected.
        return requireContext().textInputDialog(
            title = args.getInt(ARG_TITLE),
            field = field,
            confirmLabel = R.string.connect,
        ) { text ->
            reconnect(if (input == Input.PASSWORD) server.copy(password = text) else server.copy(username = text.trim()))
        }.apply { setMessage(args.getCharSequence(ARG_MESSAGE)) }
    }

    /** Stores [server] (one that is not stored has no row, so nothing changes) and connects to it again. */
    private fun reconnect(server: Server) {
        val context = requireContext().applicationContext
        // The connect is given the changed server directly rather than reading it back from the
        // repository.
        NomlaRepository.get(context).launchIo { updateServer(server) }
        startServerConnect(context, server)
    }

    companion object {
        /**
         * title is a string resource id; message is the formatted disconnect reason shown above
         * the field.
         */
        fun newInstance(server: Server, input: Input, @StringRes title: Int, message: CharSequence) = ReentryDialogFragment().apply {
            arguments = bundleOf(ARG_SERVER to server.toBundle(), ARG_INPUT to input.name, ARG_TITLE to title, ARG_MESSAGE to message)
        }
    }
}
