package koeln.becker.nomla.channel

import koeln.becker.nomla.mumble.model.UserState

/**
 * What the user actions sheet shows of one user: the [user] (null once they left the server), the
 * name of the channel they are in and whether it is ourselves.
 */
data class UserMenuState(val user: UserState?, val channelName: String?, val isSelf: Boolean)
