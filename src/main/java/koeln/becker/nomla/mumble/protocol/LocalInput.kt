package koeln.becker.nomla.mumble.protocol

/**
 * Local, non-server input, keyed by the [session] of the targeted user.
 */
sealed interface LocalInput {
  /**
   * Every variant carries the target session, so inputs can be routed by user without matching on
   * type.
   */
  val session: Int

  /** Per-user playback volume for the user with this [session]. */
  data class Volume(override val session: Int, val volume: Float) : LocalInput

  /** Locally mute/unmute the user with this [session]. */
  data class Mute(override val session: Int, val muted: Boolean) : LocalInput

  /** Locally ignore/unignore the user with this [session]. */
  data class Ignore(override val session: Int, val ignored: Boolean) : LocalInput
}
