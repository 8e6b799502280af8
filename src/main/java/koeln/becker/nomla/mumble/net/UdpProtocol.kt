package koeln.becker.nomla.mumble.net

import koeln.becker.nomla.mumble.util.MumbleVersion

/**
 * The UDP voice/ping protocol dialect, negotiated from the client and server protocol versions
 * (see [negotiate]).
 */
enum class UdpProtocol {
  /** Versions before 1.5.0. */
  LEGACY,

  /** 1.5.0 and later. */
  PROTOBUF;

  companion object {
    /** First protocol version that speaks the protobuf UDP dialect (Mumble 1.5.0). */
    val PROTOBUF_INTRODUCTION: Long = MumbleVersion.v2(1, 5, 0)

    /**
     * The protobuf dialect is used only when BOTH the client and the server are new enough.
     * Inputs are v2 protocol versions.
     */
    fun negotiate(clientV2: Long, serverV2: Long): UdpProtocol =
        if (clientV2 >= PROTOBUF_INTRODUCTION && serverV2 >= PROTOBUF_INTRODUCTION) {
          PROTOBUF
        } else {
          // If either side is below 1.5.0, LEGACY is chosen; for example, a 1.5.0 client with a
          // 1.4.0 server gets LEGACY.
          LEGACY
        }
  }
}
