package koeln.becker.nomla.mumble

import java.security.Security
import koeln.becker.nomla.mumble.net.Pkcs12Certificates
import org.junit.AfterClass
import org.junit.BeforeClass

/**
 * A test class with a murmurd of its own, [server], started before its tests and closed after
 * them.
 */
abstract class MurmurdTest {
    companion object {
        /** The server of the test class that runs. */
        lateinit var server: MumbleServer
            private set

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The device's BKS key store, in which NomlaTrustStore keeps the pinned certificates.
            Security.addProvider(Pkcs12Certificates.PROVIDER)
            server = MumbleServer.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.close()
    }
}
