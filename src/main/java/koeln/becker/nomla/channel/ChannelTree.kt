package koeln.becker.nomla.channel

/** The rows of the channel list, and the channel we are in (null before the server told us). */
data class ChannelTree(val rows: List<ChannelRow>, val currentChannel: Int?)
