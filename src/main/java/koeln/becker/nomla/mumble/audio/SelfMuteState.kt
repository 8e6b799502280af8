package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.protobuf.Mumble

/**
 * Whether the user is muted, derived from the own-session `UserState`.
 *
 * Server mute, self mute, and mute suppression travel on separate `UserState` fields; the user is
 * effectively muted when any of them is set. [update] changes a flag only when the message carries it,
 * so a message without mute fields never wipes a flag.
 *
 * The three flags are independently `@Volatile` and the compound [isMuted] is not atomic.
 */
class SelfMuteState(
    /** Server-enforced mute (`UserState.mute`). */
    @Volatile private var serverMuted: Boolean,
    /** Self-chosen mute (`UserState.self_mute`). */
    @Volatile private var selfMuted: Boolean,
    /** Mute forced by a suppression (`UserState.suppress`). */
    @Volatile private var suppressed: Boolean,
) {
    /** The effective mute. */
    val isMuted: Boolean
        get() = serverMuted || selfMuted || suppressed

    /** Absorbs the mute flags of an own-session [msg]. Only present flags update their value. */
    fun update(msg: Mumble.UserState) {
        // The has-checks tell an absent field from an explicit false. Reading msg.mute alone would
        // yield the protobuf default false and clear an existing mute.
        if (msg.hasMute()) serverMuted = msg.mute
        if (msg.hasSelfMute()) selfMuted = msg.selfMute
        // Each flag is written separately, so isMuted can combine flags from two overlapping
        // updates.
        if (msg.hasSuppress()) suppressed = msg.suppress
    }
}
