package koeln.becker.nomla.mumble.net

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.PortUnreachableException
import java.net.SocketException

import koeln.becker.nomla.mumble.util.NomlaLog

private const val MIN_DATAGRAM_BYTES = 5
/**
 * 5_000_000 microseconds is five seconds.
 */
private const val RESYNC_AFTER_MICROS = 5_000_000

private const val TAG = "NomlaUdp"

/** The crypt header that each datagram carries before its ciphertext. */
private const val CRYPT_HEADER_BYTES = 4

/** Larger than any datagram Mumble sends (its packets stay below 1024 bytes). */
private const val RECEIVE_BUFFER_BYTES = 2048

private const val NANOS_PER_MICRO = 1_000L

/**
 * The UDP voice socket: encrypts what it sends and decrypts what it receives with [crypt], on a
 * receive thread of its own. Datagrams that do not decrypt are dropped; when nothing has decrypted
 * for five seconds it asks, at most every five seconds, for a crypt resync.
 */
internal class NomlaUdp(
    private val crypt: CryptState,
    private val listener: Listener,
) : UdpTransport {

    /** What the socket reports, from the receive thread or the sending one. */
    interface Listener {
        /** A decrypted packet in the first [length] bytes of [data], which is reused afterwards. */
        fun onUdpPacket(data: ByteArray, length: Int)

        /** Nothing has decrypted for a while: the server should send a fresh nonce. */
        fun onResyncNeeded()

        fun onUdpWarning(warning: ConnectionWarning)
    }

    @Volatile
    private var socket: DatagramSocket? = null

    /** Guarded by itself: one datagram is encrypted and sent at a time. */
    private var sendBuffer = ByteArray(RECEIVE_BUFFER_BYTES)

    /** Reported once per run of failed sends. */
    @Volatile
    private var sendFailing = false

    override fun connect(host: String, port: Int) {
        val newSocket = try {
            DatagramSocket().apply { connect(IpLiteral.parse(host) ?: InetAddress.getByName(host), port) }
        } catch (e: IOException) {
            NomlaLog.w(TAG, "No UDP socket to $host:$port", e)
            listener.onUdpWarning(ConnectionWarning.UDP_UNAVAILABLE)
            return
        }
        socket = newSocket
        Thread({ receive(newSocket) }, TAG).apply {
            isDaemon = true
            start()
        }
    }

    override fun disconnect() {
        socket?.close()
        socket = null
    }

    override fun isRunning(): Boolean = socket?.isClosed == false

    override fun sendMessage(data: ByteArray, length: Int) {
        val current = socket ?: return
        synchronized(this) {
            if (sendBuffer.size < length + CRYPT_HEADER_BYTES) sendBuffer = ByteArray(length + CRYPT_HEADER_BYTES)
            crypt.encrypt(data, length, sendBuffer)
            try {
                current.send(DatagramPacket(sendBuffer, length + CRYPT_HEADER_BYTES))
                sendFailing = false
            } catch (e: IOException) {
                if (!current.isClosed && !sendFailing) {
                    sendFailing = true
                    NomlaLog.w(TAG, "UDP send failed", e)
                    listener.onUdpWarning(ConnectionWarning.UDP_SEND_FAILED)
                }
            }
        }
    }

    override val socketBuffers: SocketBuffers?
        get() = socket?.let {
            try {
                SocketBuffers(it.sendBufferSize, it.receiveBufferSize)
            } catch (e: SocketException) {
                null // closed meanwhile
            }
        }

    private fun receive(socket: DatagramSocket) {
        val datagram = ByteArray(RECEIVE_BUFFER_BYTES)
        val plain = ByteArray(RECEIVE_BUFFER_BYTES)
        val packet = DatagramPacket(datagram, datagram.size)
        var lastGood = nowMicros()
        var lastResyncRequest = 0L
        try {
            while (!socket.isClosed) {
                packet.length = datagram.size
                try {
                    socket.receive(packet)
                } catch (e: PortUnreachableException) {
                    // An ICMP error for an earlier send; the ping timeout judges whether UDP works.
                    continue
                }
                if (packet.length < MIN_DATAGRAM_BYTES) continue
                val now = nowMicros()
                if (crypt.decrypt(datagram, packet.length, plain)) {
                    lastGood = now
                    listener.onUdpPacket(plain, packet.length - CRYPT_HEADER_BYTES)
                } else if (now - lastGood > RESYNC_AFTER_MICROS && now - lastResyncRequest > RESYNC_AFTER_MICROS) {
                    lastResyncRequest = now
                    listener.onResyncNeeded()
                }
            }
        } catch (e: IOException) {
            if (!socket.isClosed) {
                NomlaLog.w(TAG, "UDP receive failed", e)
                listener.onUdpWarning(ConnectionWarning.UDP_RECEIVE_FAILED)
            }
        } catch (e: RuntimeException) {
            NomlaLog.e(TAG, "The UDP thread failed", e)
            listener.onUdpWarning(ConnectionWarning.UDP_THREAD_FAILED)
        } finally {
            // Without its thread the socket is of no use: isRunning() turns false.
            socket.close()
        }
    }

    private fun nowMicros(): Long = System.nanoTime() / NANOS_PER_MICRO
}
