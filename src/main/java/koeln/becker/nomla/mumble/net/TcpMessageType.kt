package koeln.becker.nomla.mumble.net

/** The Mumble TCP message types this client sends or reads, with their ids on the wire. */
enum class TcpMessageType(val id: Int) {
    Version(0),
    UDPTunnel(1),
    Authenticate(2),
    Ping(3),
    Reject(4),
    ServerSync(5),
    ChannelRemove(6),
    ChannelState(7),
    UserRemove(8),
    UserState(9),
    TextMessage(11),
    PermissionDenied(12),
    CryptSetup(15),
    VoiceTarget(19),
    PermissionQuery(20),
    CodecVersion(21),
    UserStats(22),
    RequestBlob(23),
    ServerConfig(24);

    companion object {
        private val byId = entries.associateBy { it.id }

        /** The type with this id, or null for one this client does not read. */
        fun of(id: Int): TcpMessageType? = byId[id]
    }
}
