package koeln.becker.nomla.mumble.model

/**
 * A chat message that reached us. [message] is HTML. [actor] is the sender's session and
 * [actorName] its name when the message arrived; both are null when the server itself sent it,
 * and the name is null for a sender we do not know.
 */
data class Message(
    val actor: Int?,
    val actorName: String?,
    val message: String,
)
