/*
 * A chat message's recipient: one user by session number, or one channel by id.
 */
package koeln.becker.nomla.channel

sealed interface ChatTarget {

    val name : String?

    data class User(
        val session : Int,
        override val name : String?,
    ) : ChatTarget

    data class Channel(
        val id : Int,
        override val name : String?,
    ) : ChatTarget

}
