package koeln.becker.nomla.mumble.model

/**
 * Whether and how a user is talking: to their channel, whispering to us, or shouting to a channel
 * we are in. The declaration order is a contract: talk states travel as their ordinal.
 */
enum class TalkState {
    PASSIVE,
    TALKING,
    WHISPERING,
    SHOUTING,
}
