package koeln.becker.nomla.mumble

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * A private murmurd (Debian's mumble-server) on 127.0.0.1 and a free port, with its own ini and
 * database in a temporary directory; not the system service. [start] returns once it answers TLS,
 * with the certificate it generated in [certificate]; [close] stops it and removes the directory.
 * [stop] and [restart] take it down and bring it back on the same port, with the same database
 * and certificate. The SuperUser logs in with [SUPERUSER_PASSWORD].
 */
class MumbleServer private constructor(
    private var process: Process,
    private val directory: File,
    val port: Int,
    val certificate: X509Certificate,
) : AutoCloseable {

    val host: String get() = HOST

    /** Stops the server; its clients lose their connection. */
    fun stop() {
        process.destroy()
        if (!process.waitFor(STOP_SECONDS, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
    }

    /** Starts the server again, stopping it first if it runs; returns once it answers TLS. */
    fun restart() {
        stop()
        process = launch(directory)
        awaitTls(process, directory, port)
    }

    override fun close() {
        stop()
        directory.deleteRecursively()
    }

    companion object {
        const val HOST = "127.0.0.1"
        /** The password of the server's SuperUser account. */
        const val SUPERUSER_PASSWORD = "superuser"
        private const val MURMURD = "/usr/sbin/murmurd"
        private const val START_MILLIS = 30_000L
        private const val POLL_MILLIS = 100L
        private const val STOP_SECONDS = 10L

        /**
         * Starts a server on [port] (a free one unless given) that asks for [password] when one is
         * given; fails when murmurd is missing or does not come up in 30 s.
         */
        fun start(port: Int = ServerSocket(0).use { it.localPort }, password: String? = null): MumbleServer {
            check(File(MURMURD).canExecute()) { "$MURMURD is missing: apt-get install mumble-server" }
            val directory = Files.createTempDirectory("murmur").toFile()
            val ini = File(directory, "murmur.ini")
            ini.writeText(
                buildString {
                    appendLine("database=${File(directory, "murmur.sqlite")}")
                    appendLine("host=$HOST")
                    appendLine("port=$port")
                    appendLine("logfile=")
                    appendLine("pidfile=")
                    appendLine("ice=")
                    appendLine("bonjour=false")
                    appendLine("welcometext=Nomla test server")
                    appendLine("bandwidth=72000")
                    appendLine("users=10")
                    // Many test sessions connect from 127.0.0.1 within two minutes; none is banned for it.
                    appendLine("autobanAttempts=0")
                    // Skips the key-derivation benchmark at the first start.
                    appendLine("kdfiterations=1000")
                    if (password != null) appendLine("serverpassword=$password")
                    // As root it would switch to the mumble-server user, who may not write here.
                    if (System.getProperty("user.name") == "root") appendLine("uname=root")
                },
            )
            // The SuperUser, who holds every permission, logs in with this password.
            val supw = ProcessBuilder(MURMURD, "-ini", ini.path, "-supw", SUPERUSER_PASSWORD)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(File(directory, "murmur.log")))
                .start()
            check(supw.waitFor(START_MILLIS, TimeUnit.MILLISECONDS) && supw.exitValue() == 0) { File(directory, "murmur.log").readText() }
            val process = launch(directory)
            return MumbleServer(process, directory, port, awaitTls(process, directory, port))
        }

        private fun launch(directory: File): Process =
            ProcessBuilder(MURMURD, "-fg", "-ini", File(directory, "murmur.ini").path)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(File(directory, "murmur.log")))
                .start()

        /** Waits until [process] answers TLS and returns its certificate; stops it on failure. */
        private fun awaitTls(process: Process, directory: File, port: Int): X509Certificate {
            val deadline = System.currentTimeMillis() + START_MILLIS
            while (true) {
                try {
                    return serverCertificate(port)
                } catch (e: Exception) {
                    if (!process.isAlive || System.currentTimeMillis() > deadline) {
                        process.destroyForcibly()
                        val log = File(directory, "murmur.log").readText()
                        directory.deleteRecursively()
                        throw IllegalStateException("murmurd did not start:\n$log", e)
                    }
                    Thread.sleep(POLL_MILLIS)
                }
            }
        }

        /** The certificate the server presents, read without trusting it. */
        private fun serverCertificate(port: Int): X509Certificate {
            val context = SSLContext.getInstance("TLS")
            context.init(null, arrayOf<TrustManager>(AcceptAll), null)
            (context.socketFactory.createSocket(HOST, port) as SSLSocket).use { socket ->
                socket.soTimeout = START_MILLIS.toInt()
                socket.startHandshake()
                return socket.session.peerCertificates[0] as X509Certificate
            }
        }
    }

    private object AcceptAll : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
