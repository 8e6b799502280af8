/*
 * Builds a session's whole configuration in one pass. Connection options and audio come from the
 * app settings. The local user history, the client certificate and the access tokens are read from
 * the database by the server's volume scope, the certificate id and the server id.
 */
package koeln.becker.nomla.session

import android.content.Context
import koeln.becker.nomla.Settings
import koeln.becker.nomla.db.NomlaDatabase
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.model.localVolumeScope
import koeln.becker.nomla.mumble.session.ClientCertificate
import koeln.becker.nomla.mumble.session.ConnectionConfig
import koeln.becker.nomla.mumble.session.SessionConfig
import koeln.becker.nomla.util.NomlaTrustStore

/** The [SessionConfig] of a server, made from the [Settings] and what the database keeps for it. */
object SessionSettings {
    /** Blocks on the database: called inside [koeln.becker.nomla.db.NomlaRepository.io]. */
    fun forServer(context: Context, settings: Settings, db: NomlaDatabase, server: Server): SessionConfig {
        // A null volume scope skips the lookup, and the mute, ignore and volume lists below then
        // fall back to empty.
        val local = server.localVolumeScope?.let(db::getLocalUsers)
        // Without a certificate id in the settings, the connection gets no client certificate. The
        // access tokens are the ones stored under this server's id.
        return SessionConfig(
            connection = ConnectionConfig(
                server = server,
                forceTcp = settings.isTcpForced,
                useTor = settings.isTorEnabled,
                // Certificates are stored without a password.
                certificate = settings.certificateId?.let(db::getCertificateData)?.let { ClientCertificate(it, null) },
                trustStorePath = NomlaTrustStore.getTrustStorePath(context),
                trustStorePassword = NomlaTrustStore.STORE_PASSWORD,
                trustStoreFormat = NomlaTrustStore.STORE_FORMAT,
                localMuteHistory = local?.muted.orEmpty(),
                localIgnoreHistory = local?.ignored.orEmpty(),
            ),
            audio = settings.audio,
            localVolumes = local?.volumes.orEmpty(),
            autoReconnect = settings.isAutoReconnectEnabled,
            accessTokens = db.getAccessTokens(server.id),
        )
    }
}
