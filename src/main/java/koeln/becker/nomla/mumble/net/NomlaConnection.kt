package koeln.becker.nomla.mumble.net

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager

import com.google.protobuf.ByteString
import com.google.protobuf.InvalidProtocolBufferException
import com.google.protobuf.MessageLite

import koeln.becker.nomla.mumble.exception.NomlaException
import koeln.becker.nomla.mumble.exception.NomlaException.NomlaDisconnectReason
import koeln.becker.nomla.mumble.model.Latency
import koeln.becker.nomla.mumble.model.ServerInfo
import koeln.becker.nomla.mumble.protobuf.Mumble
import koeln.becker.nomla.mumble.util.MumbleVersion
import koeln.becker.nomla.mumble.util.NomlaLog

/**
 * A shift of 5 moves a type by five bits, a factor of 32.
 */
private const val LEGACY_TYPE_SHIFT = 5

private const val TAG = "NomlaConnection"

/** A TCP frame: a 16-bit type and a 32-bit length, big-endian, before the payload. */
private const val FRAME_HEADER_BYTES = 6

/** Mumble's own limit for one control message (8 MiB). */
private const val MAX_MESSAGE_BYTES = 0x7F_FFFF

private const val CONNECT_TIMEOUT_MS = 10_000

/** The server answers our pings every [PING_INTERVAL_MS]: this long without a byte means the line is dead. */
private const val READ_TIMEOUT_MS = 30_000

/** How often TCP and UDP pings go out (as the Mumble client does). */
private const val PING_INTERVAL_MS = 5_000L

/** UDP counts as failed when no UDP ping came back for this long (two missed pings). */
private const val UDP_TIMEOUT_MICROS = 12_000_000L

private const val NANOS_PER_MICRO = 1_000L
private const val MICROS_PER_MILLI = 1_000f

/** Orbot's SOCKS proxy, through which [ConnectionParams.useTor] connects. */
internal const val TOR_PROXY_HOST = "127.0.0.1"
internal const val TOR_PROXY_PORT = 9050

/**
 * One connection to a Mumble server: TLS with the client certificate over TCP, the control
 * messages framed on it, pings, and the voice over encrypted UDP or, when UDP does not answer (or
 * [ConnectionParams.tunnelVoice] is set), tunnelled over TCP.
 *
 * Nothing happens before [connect]. The parsed control messages go to the [TcpMessageHandler]s
 * on the connection thread, where [post] runs its blocks too; voice packets go to the
 * [VoicePacketHandler]s on the thread that received them. Every [Listener] callback goes through
 * the [post] function given to the constructor, and [Listener.onConnectionDisconnected] ends each
 * connection that was started, exactly once.
 */
class NomlaConnection(
    private val params: ConnectionParams,
    private val listener: Listener,
    post: (Runnable) -> Unit,
) : MessageHandlerRegistry {

    /** What happens to the connection; every call arrives through the constructor's poster. */
    interface Listener {
        /** TLS is up: the handshake (Version, Authenticate) can go out. */
        fun onConnectionEstablished()

        /** The server sent ServerSync: the state is complete and [serverInfo] is set. */
        fun onConnectionSynchronized()

        /** The server's certificate is not trusted and no certificate is pinned for the host. */
        fun onConnectionHandshakeFailed(chain: Array<X509Certificate>)

        /** The server's certificate is not the one pinned for the host. */
        fun onConnectionCertificateChanged(chain: Array<X509Certificate>)

        /**
         * The end: [e] is null after [disconnect] or a trust failure, and otherwise tells why
         * (a network loss, a Reject, a UserRemove of our own session or a protocol error).
         */
        fun onConnectionDisconnected(e: NomlaException?)

        fun onConnectionWarning(warning: ConnectionWarning)
    }

    private val deliver = post

    /** The connection thread: message handling, posted blocks, writes and the ping timer. */
    private val connectionThread = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, TAG).apply { isDaemon = true }
    }.apply {
        executeExistingDelayedTasksAfterShutdownPolicy = false
    }

    private val tcpHandlers = CopyOnWriteArrayList<TcpMessageHandler>()
    private val voiceHandlers = CopyOnWriteArrayList<VoicePacketHandler>()

    private val stateLock = Any()

    @Volatile
    private var state: ConnectionState = ConnectionState.Idle

    /** True from the TLS handshake until the connection is closed. */
    val isConnected: Boolean
        get() = state.let { it == ConnectionState.Established || it == ConnectionState.Synchronized }

    /** True from ServerSync until the connection is closed. */
    val isSynchronized: Boolean
        get() = state == ConnectionState.Synchronized

    /** What the server told about itself; set when [Listener.onConnectionSynchronized] fires. */
    @Volatile
    var serverInfo: ServerInfo? = null
        private set

    /** The UDP dialect both sides speak, known once the server's Version arrived. */
    @Volatile
    var udpProtocol: UdpProtocol = UdpProtocol.LEGACY
        private set

    /** The mean round trips so far; null until the first TCP ping came back. */
    val latency: Latency?
        get() = if (tcpPings.count == 0) null else Latency(tcpPings.mean, udpPings.mean.takeIf { udpPings.count > 0 })

    private val startNanos = System.nanoTime()
    private val crypt = CryptState()
    private val tcpPings = RoundTrips()
    private val udpPings = RoundTrips()

    /** The socket being opened or open, closed by [close]. */
    @Volatile
    private var socket: Socket? = null

    // The rest is touched on the connection thread only, unless marked volatile.
    private var output: OutputStream? = null
    private var serverVersion: Mumble.Version = Mumble.Version.getDefaultInstance()
    private var opus = true
    private var ownSession = -1
    @Volatile
    private var remote: Mumble.Ping = Mumble.Ping.getDefaultInstance()

    @Volatile
    private var udp: NomlaUdp? = null
    private var udpStartedMicros = 0L
    private var lastUdpPongMicros = 0L

    /** Voice goes over UDP: pings come back on it. */
    @Volatile
    private var udpWorks = false

    /** A warning told that UDP failed; the next answer tells it works again. */
    private var udpWarned = false

    /** Opens the connection on a thread of its own; returns at once. */
    fun connect() {
        synchronized(stateLock) {
            if (state != ConnectionState.Idle) return
            state = ConnectionState.Connecting
        }
        Thread(::run, "$TAG-reader").apply {
            isDaemon = true
            start()
        }
    }

    /** Closes the connection; [Listener.onConnectionDisconnected] then gets null. Safe to repeat. */
    fun disconnect() {
        post { close(null) }
    }

    /** Runs [block] on the connection thread; dropped once the connection is closed. */
    fun post(block: () -> Unit) {
        try {
            connectionThread.execute {
                try {
                    block()
                } catch (e: RuntimeException) {
                    // The executor would keep it in a future nobody reads.
                    NomlaLog.e(TAG, "A block on the connection thread failed", e)
                }
            }
        } catch (e: RejectedExecutionException) {
            NomlaLog.v(TAG, "Connection closed; a posted block is dropped")
        }
    }

    override fun addTcpHandler(handler: TcpMessageHandler) {
        tcpHandlers.addIfAbsent(handler)
    }

    override fun removeTcpHandler(handler: TcpMessageHandler) {
        tcpHandlers.remove(handler)
    }

    override fun addVoiceHandler(handler: VoicePacketHandler) {
        voiceHandlers.addIfAbsent(handler)
    }

    override fun removeVoiceHandler(handler: VoicePacketHandler) {
        voiceHandlers.remove(handler)
    }

    /** Sends a control message; from any thread, written on the connection thread. */
    fun sendTCPMessage(message: MessageLite, type: TcpMessageType) {
        sendFrame(type, message.toByteArray())
    }

    /**
     * Sends one voice packet (plaintext, in the negotiated dialect): over UDP when UDP works (or
     * with [force] once the crypt is set up) and voice is not tunnelled, else in a UDPTunnel.
     */
    fun sendUDPMessage(data: ByteArray, length: Int, force: Boolean) {
        val socket = udp
        if (socket != null && socket.isRunning() && !params.tunnelVoice && crypt.isValid && (udpWorks || force)) {
            socket.sendMessage(data, length)
        } else {
            sendFrame(TcpMessageType.UDPTunnel, data.copyOf(length))
        }
    }

    /** The current transport figures, or null while not connected. */
    fun transportStats(): TransportStats? {
        if (!isConnected) return null
        val remote = remote
        return TransportStats(
            udpWorks && !params.tunnelVoice,
            tcpPings.mean,
            tcpPings.variance,
            udpPings.mean,
            udpPings.variance,
            crypt.good,
            crypt.late,
            crypt.lost,
            crypt.resync,
            remote.good,
            remote.late,
            remote.lost,
            remote.resync,
            udp?.socketBuffers,
        )
    }

    private fun notify(callback: Listener.() -> Unit) {
        deliver(Runnable { listener.callback() })
    }

    private fun nowMicros(): Long = (System.nanoTime() - startNanos) / NANOS_PER_MICRO

    // ---- The reader thread: open, then read frames and hand them to the connection thread.

    private fun run() {
        try {
            openAndRead()
        } catch (e: RuntimeException) {
            // A port out of range, for one: no retry would help.
            NomlaLog.e(TAG, "Connecting failed", e)
            post { close(NomlaException("Connecting failed", e, NomlaDisconnectReason.OTHER_ERROR)) }
        }
    }

    private fun openAndRead() {
        val trust: ServerTrust
        val context: SSLContext
        try {
            trust = ServerTrust(pinnedFingerprints())
            context = SSLContext.getInstance("TLS")
            context.init(keyManagers(), arrayOf(trust), null)
        } catch (e: IOException) {
            post { close(NomlaException("TLS setup failed", e, NomlaDisconnectReason.OTHER_ERROR)) }
            return
        } catch (e: GeneralSecurityException) {
            post { close(NomlaException("TLS setup failed", e, NomlaDisconnectReason.OTHER_ERROR)) }
            return
        }
        try {
            val ssl = open(context)
            post { established(ssl) }
            val input = DataInputStream(BufferedInputStream(ssl.inputStream))
            while (true) {
                val type = input.readUnsignedShort()
                val length = input.readInt()
                if (length !in 0..MAX_MESSAGE_BYTES) {
                    post { close(NomlaException("Message of $length bytes", null, NomlaDisconnectReason.OTHER_ERROR)) }
                    return
                }
                val payload = ByteArray(length)
                input.readFully(payload)
                post { receive(type, payload) }
            }
        } catch (e: IOException) {
            post { lost(trust, e) }
        }
    }

    /** Connects (through Tor's SOCKS proxy with [ConnectionParams.useTor]) and does the TLS handshake. */
    private fun open(context: SSLContext): SSLSocket {
        val host = params.server.host
        val port = params.server.port
        val literal = IpLiteral.parse(host)
        val plain: Socket
        val address: InetSocketAddress
        if (params.useTor) {
            plain = Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress(TOR_PROXY_HOST, TOR_PROXY_PORT)))
            // Unresolved: the proxy looks the name up, so no DNS query leaves the device.
            address = literal?.let { InetSocketAddress(it, port) } ?: InetSocketAddress.createUnresolved(host, port)
        } else {
            plain = Socket()
            address = InetSocketAddress(literal ?: InetAddress.getByName(host), port)
        }
        socket = plain
        // A disconnect() while the name was looked up did not find this socket to close.
        if (state is ConnectionState.Closed) throw IOException("Closed while connecting")
        plain.connect(address, CONNECT_TIMEOUT_MS)
        plain.tcpNoDelay = true
        val ssl = context.socketFactory.createSocket(plain, host, port, true) as SSLSocket
        socket = ssl
        // Checks the host name where the platform's trust decides (pinned certificates need not name it).
        ssl.sslParameters = ssl.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        // A server that stalls the handshake is given up like one that does not answer.
        ssl.soTimeout = CONNECT_TIMEOUT_MS
        ssl.startHandshake()
        ssl.soTimeout = READ_TIMEOUT_MS
        return ssl
    }

    /** The client certificate, or none when the params carry none. */
    private fun keyManagers(): Array<KeyManager>? {
        val certificate = params.certificate ?: return null
        val keyStore = Pkcs12Certificates.load(certificate.inputStream(), (params.certificatePassword ?: "").toCharArray())
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        // Pkcs12Certificates.load hands out its keys under the empty password.
        factory.init(keyStore, CharArray(0))
        return factory.keyManagers
    }

    /** The SHA-256 fingerprints pinned for the host in the params' trust store. */
    private fun pinnedFingerprints(): Set<String> {
        val store = params.trustStore ?: return emptySet()
        val type = store.format ?: KeyStore.getDefaultType()
        val keyStore = try {
            KeyStore.getInstance(type)
        } catch (e: KeyStoreException) {
            // BKS, the app's format, is Android's own but needs Bouncy Castle elsewhere.
            KeyStore.getInstance(type, Pkcs12Certificates.PROVIDER)
        }
        FileInputStream(store.path).use { keyStore.load(it, store.password?.toCharArray()) }
        return CertificatePins.forHost(keyStore, params.server.host)
    }

    // ---- The connection thread.

    private fun established(ssl: SSLSocket) {
        if (state !== ConnectionState.Connecting) return
        output = ssl.outputStream
        state = ConnectionState.Established
        notify { onConnectionEstablished() }
    }

    /** The reader failed: a trust failure is told as such and ends with null, anything else is a network loss. */
    private fun lost(trust: ServerTrust, e: IOException) {
        if (state is ConnectionState.Closed) return
        val chain = trust.chain
        when (trust.failure) {
            TrustFailure.CHANGED -> notify { onConnectionCertificateChanged(chain) }
            TrustFailure.UNTRUSTED -> notify { onConnectionHandshakeFailed(chain) }
            TrustFailure.NONE -> {
                close(NomlaException(e.message ?: e.toString(), e, NomlaDisconnectReason.CONNECTION_ERROR))
                return
            }
        }
        close(null)
    }

    private fun close(error: NomlaException?) {
        val previous: ConnectionState
        synchronized(stateLock) {
            previous = state
            if (previous is ConnectionState.Closed) return
            state = ConnectionState.Closed(error, previous != ConnectionState.Idle)
        }
        try {
            socket?.close()
        } catch (e: IOException) {
            NomlaLog.d(TAG, "Closing the socket failed", e)
        }
        udp?.disconnect()
        output = null
        if (previous != ConnectionState.Idle) notify { onConnectionDisconnected(error) }
        // Blocks queued so far still run (and find the connection closed); later ones are dropped.
        connectionThread.shutdown()
    }

    private fun sendFrame(type: TcpMessageType, payload: ByteArray) {
        val frame = ByteBuffer.allocate(FRAME_HEADER_BYTES + payload.size)
            .putShort(type.id.toShort())
            .putInt(payload.size)
            .put(payload)
            .array()
        post { write(frame) }
    }

    private fun write(frame: ByteArray) {
        val out = output ?: return
        try {
            out.write(frame)
            out.flush()
        } catch (e: IOException) {
            close(NomlaException(e.message ?: e.toString(), e, NomlaDisconnectReason.CONNECTION_ERROR))
        }
    }

    private fun receive(typeId: Int, payload: ByteArray) {
        if (!isConnected) return
        val type = TcpMessageType.of(typeId) ?: return
        try {
            dispatch(type, payload)
        } catch (e: InvalidProtocolBufferException) {
            close(NomlaException("Malformed $type message", e, NomlaDisconnectReason.OTHER_ERROR))
        } catch (e: RuntimeException) {
            NomlaLog.e(TAG, "Handling $type failed", e)
            close(NomlaException("Handling $type failed", e, NomlaDisconnectReason.OTHER_ERROR))
        }
    }

    private inline fun handlers(call: TcpMessageHandler.() -> Unit) {
        for (handler in tcpHandlers) handler.call()
    }

    private fun dispatch(type: TcpMessageType, payload: ByteArray) {
        when (type) {
            TcpMessageType.Version -> readVersion(Mumble.Version.parseFrom(payload))
            TcpMessageType.UDPTunnel -> onVoiceData(payload, payload.size, false)
            TcpMessageType.Ping -> readPing(Mumble.Ping.parseFrom(payload))
            TcpMessageType.Reject -> close(NomlaException(Mumble.Reject.parseFrom(payload)))
            TcpMessageType.ServerSync -> synchronize(Mumble.ServerSync.parseFrom(payload))
            TcpMessageType.ChannelRemove -> Mumble.ChannelRemove.parseFrom(payload).let { handlers { onChannelRemove(it) } }
            TcpMessageType.ChannelState -> Mumble.ChannelState.parseFrom(payload).let { handlers { onChannelState(it) } }
            TcpMessageType.UserRemove -> removeUser(Mumble.UserRemove.parseFrom(payload))
            TcpMessageType.UserState -> Mumble.UserState.parseFrom(payload).let { handlers { onUserState(it) } }
            TcpMessageType.TextMessage -> Mumble.TextMessage.parseFrom(payload).let { handlers { onTextMessage(it) } }
            TcpMessageType.PermissionDenied -> Mumble.PermissionDenied.parseFrom(payload).let { handlers { onPermissionDenied(it) } }
            TcpMessageType.CryptSetup -> setUpCrypt(Mumble.CryptSetup.parseFrom(payload))
            TcpMessageType.PermissionQuery -> Mumble.PermissionQuery.parseFrom(payload).let { handlers { onPermissionQuery(it) } }
            TcpMessageType.CodecVersion -> readCodecVersion(Mumble.CodecVersion.parseFrom(payload))
            TcpMessageType.UserStats -> Mumble.UserStats.parseFrom(payload).let { handlers { onUserStats(it) } }
            TcpMessageType.ServerConfig -> Mumble.ServerConfig.parseFrom(payload).let { handlers { onServerConfig(it) } }
            // Sent by clients only.
            TcpMessageType.Authenticate, TcpMessageType.VoiceTarget, TcpMessageType.RequestBlob -> Unit
        }
    }

    private fun readVersion(version: Mumble.Version) {
        serverVersion = version
        udpProtocol = UdpProtocol.negotiate(MumbleVersion.CLIENT_V2, serverVersionV2())
    }

    private fun serverVersionV2(): Long =
        if (serverVersion.hasVersionV2()) serverVersion.versionV2 else MumbleVersion.v1ToV2(serverVersion.versionV1)

    private fun synchronize(sync: Mumble.ServerSync) {
        ownSession = sync.session
        serverInfo = ServerInfo(
            serverVersionV2(),
            serverVersion.release,
            serverVersion.os,
            serverVersion.osVersion,
            sync.maxBandwidth,
            opus,
        )
        state = ConnectionState.Synchronized
        handlers { onServerSync(sync) }
        notify { onConnectionSynchronized() }
        // The server ignores pings before this point.
        connectionThread.scheduleWithFixedDelay(::ping, 0, PING_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    private fun removeUser(remove: Mumble.UserRemove) {
        if (isSynchronized && remove.session == ownSession) {
            close(NomlaException(remove))
        } else {
            handlers { onUserRemove(remove) }
        }
    }

    private fun readCodecVersion(codec: Mumble.CodecVersion) {
        if (opus && !codec.opus) notify { onConnectionWarning(ConnectionWarning.NO_OPUS) }
        opus = codec.opus
        serverInfo = serverInfo?.copy(opus = opus)
    }

    /** A full setup keys the crypt; a server nonce alone is a resync; an empty one asks for ours. */
    private fun setUpCrypt(setup: Mumble.CryptSetup) {
        when {
            setup.hasKey() && setup.hasClientNonce() && setup.hasServerNonce() -> {
                crypt.setKey(setup.key.toByteArray(), setup.clientNonce.toByteArray(), setup.serverNonce.toByteArray())
                if (udp == null && !params.tunnelVoice) startUdp()
                pingUdp()
            }
            setup.hasServerNonce() -> crypt.setDecryptIv(setup.serverNonce.toByteArray())
            else -> sendTCPMessage(
                Mumble.CryptSetup.newBuilder().setClientNonce(ByteString.copyFrom(crypt.encryptIv())).build(),
                TcpMessageType.CryptSetup,
            )
        }
    }

    private fun startUdp() {
        val address = socket?.inetAddress ?: return
        val transport = NomlaUdp(crypt, UdpEvents())
        udp = transport
        udpStartedMicros = nowMicros()
        transport.connect(address.hostAddress, params.server.port)
    }

    /** Every [PING_INTERVAL_MS]: a TCP ping, a UDP ping, and the judgement whether UDP works. */
    private fun ping() {
        if (!isConnected) return
        sendTCPMessage(
            Mumble.Ping.newBuilder()
                .setTimestamp(nowMicros())
                .setGood(crypt.good)
                .setLate(crypt.late)
                .setLost(crypt.lost)
                .setResync(crypt.resync)
                .setUdpPackets(udpPings.count)
                .setTcpPackets(tcpPings.count)
                .setUdpPingAvg(udpPings.mean)
                .setUdpPingVar(udpPings.variance)
                .setTcpPingAvg(tcpPings.mean)
                .setTcpPingVar(tcpPings.variance)
                .build(),
            TcpMessageType.Ping,
        )
        if (udp?.isRunning() != true) {
            // A socket that died has warned why; voice goes through the tunnel from now on.
            udpWorks = false
            return
        }
        pingUdp()
        val now = nowMicros()
        if (udpWorks && now - lastUdpPongMicros > UDP_TIMEOUT_MICROS) {
            udpWorks = false
            udpWarned = true
            notify { onConnectionWarning(ConnectionWarning.UDP_PING_TIMEOUT) }
        } else if (!udpWorks && !udpWarned && now - udpStartedMicros > UDP_TIMEOUT_MICROS) {
            udpWarned = true
            notify { onConnectionWarning(ConnectionWarning.UDP_UNAVAILABLE) }
        }
    }

    private fun pingUdp() {
        val transport = udp ?: return
        val packet = PacketBuffer()
        UdpPing.write(udpProtocol, nowMicros(), packet)
        transport.sendMessage(packet.array, packet.size)
    }

    private fun readPing(pong: Mumble.Ping) {
        remote = pong
        if (pong.hasTimestamp()) tcpPings.add((nowMicros() - pong.timestamp) / MICROS_PER_MILLI)
    }

    private fun onUdpPong(timestamp: Long) {
        val now = nowMicros()
        udpPings.add((now - timestamp) / MICROS_PER_MILLI)
        lastUdpPongMicros = now
        if (!udpWorks && isConnected) {
            udpWorks = true
            if (udpWarned) {
                udpWarned = false
                notify { onConnectionWarning(ConnectionWarning.UDP_RESTORED) }
            }
        }
    }

    /**
     * A decrypted UDP packet or a tunnelled one: a ping echo goes to the connection thread, voice
     * to the voice handlers on this thread.
     */
    private fun onVoiceData(data: ByteArray, length: Int, viaUdp: Boolean) {
        if (length < 1) return
        val protocol = udpProtocol
        val header = data[0].toInt() and 0xFF
        val ping = if (protocol == UdpProtocol.LEGACY) {
            header ushr LEGACY_TYPE_SHIFT == NomlaUdpMessageType.UDPPing.ordinal
        } else {
            header == UdpAudioEncoder.PROTOBUF_PING
        }
        if (ping) {
            val timestamp = UdpPing.readTimestamp(protocol, data, length) ?: return
            if (viaUdp) post { onUdpPong(timestamp) }
            return
        }
        val packet = UdpAudioCodec.decode(protocol, data, length) ?: return
        for (handler in voiceHandlers) handler.onVoicePacket(packet)
    }

    /** The UDP socket's reports, from its receive thread or a sending one. */
    private inner class UdpEvents : NomlaUdp.Listener {
        override fun onUdpPacket(data: ByteArray, length: Int) = onVoiceData(data, length, true)

        override fun onResyncNeeded() = sendTCPMessage(Mumble.CryptSetup.getDefaultInstance(), TcpMessageType.CryptSetup)

        override fun onUdpWarning(warning: ConnectionWarning) = notify { onConnectionWarning(warning) }
    }

    /**
     * Trusts the server's certificate when its fingerprint is pinned for the host; with nothing
     * pinned, when the platform trusts it for the host name. Records why it refused and the chain.
     */
    private inner class ServerTrust(private val pins: Set<String>) : X509ExtendedTrustManager() {
        private val platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers
            .filterIsInstance<X509ExtendedTrustManager>()
            .first()

        @Volatile
        var failure = TrustFailure.NONE
            private set

        @Volatile
        var chain: Array<X509Certificate> = emptyArray()
            private set

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) =
            verify(chain) { platform.checkServerTrusted(chain, authType, socket) }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) =
            verify(chain) { platform.checkServerTrusted(chain, authType, engine) }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) =
            verify(chain) { platform.checkServerTrusted(chain, authType) }

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket) {
            refuseClient()
        }

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine) {
            refuseClient()
        }

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            refuseClient()
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = platform.acceptedIssuers

        private inline fun verify(chain: Array<X509Certificate>, platformCheck: () -> Unit) {
            this.chain = chain
            if (pins.isNotEmpty()) {
                if (chain.isNotEmpty() && CertificatePins.fingerprint(chain[0]) in pins) return
                failure = TrustFailure.CHANGED
                throw CertificateChangedException(params.server.host)
            }
            try {
                platformCheck()
            } catch (e: CertificateException) {
                failure = TrustFailure.UNTRUSTED
                throw e
            }
        }

        private fun refuseClient(): Nothing = throw CertificateException("A client connection trusts no clients")
    }

    /** Running mean and variance of round trips in milliseconds (Welford). */
    private class RoundTrips {
        @Volatile var count = 0; private set
        @Volatile var mean = 0f; private set
        @Volatile var variance = 0f; private set
        private var sumOfSquares = 0.0

        fun add(milliseconds: Float) {
            count++
            val delta = milliseconds - mean
            mean += delta / count
            sumOfSquares += delta * (milliseconds - mean)
            variance = (sumOfSquares / count).toFloat()
        }
    }
}
