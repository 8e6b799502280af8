package koeln.becker.nomla.mumble.model

/** The statistics the server sent about the user with this [session] (a UserStats message). */
data class UserStats(val session: Int)
