package koeln.becker.nomla.mumble.net

import koeln.becker.nomla.mumble.protobuf.Mumble

/**
 * Receives the server's control messages, on the connection thread, in the order they arrive.
 * Each callback does nothing unless overridden.
 */
interface TcpMessageHandler {
    fun onServerSync(msg: Mumble.ServerSync) {}
    fun onChannelState(msg: Mumble.ChannelState) {}
    fun onChannelRemove(msg: Mumble.ChannelRemove) {}
    fun onUserState(msg: Mumble.UserState) {}
    fun onUserRemove(msg: Mumble.UserRemove) {}
    fun onTextMessage(msg: Mumble.TextMessage) {}
    fun onPermissionDenied(msg: Mumble.PermissionDenied) {}
    fun onPermissionQuery(msg: Mumble.PermissionQuery) {}
    fun onUserStats(msg: Mumble.UserStats) {}
    fun onServerConfig(msg: Mumble.ServerConfig) {}
}
