package koeln.becker.nomla.mumble.audio

import koeln.becker.nomla.mumble.model.UserState

/**
 * Live local audio playback properties, keyed by user session.
 *
 * A user's entry is absent when they are at full volume (`1.0f`) and unmuted, the common case,
 * so the per-packet mixing lookup is a short sorted-search over only the users whose local
 * playback properties are changed, usually an empty [DEFAULT].
 */
class PlaybackParams private constructor(
    private val sessions: IntArray,
    private val volumes: FloatArray,
    private val muted: BooleanArray,
) {
    /** The session's local playback volume (`1.0f` for a session without an entry). */
    fun volume(session: Int): Float {
        val idx = sessions.binarySearch(session)
        // A negative index means the session has no entry, so it plays at full volume.
        return if (idx >= 0) volumes[idx] else 1.0f
    }

    /** Whether the session is muted locally only. */
    fun isMuted(session: Int): Boolean {
        val idx = sessions.binarySearch(session)
        // A negative index is an insertion point, so it must be rejected before indexing muted.
        return idx >= 0 && muted[idx]
    }

    companion object {
        /** Every session at full volume and unmuted. */
        val DEFAULT: PlaybackParams = PlaybackParams(IntArray(0), FloatArray(0), BooleanArray(0))

        /**
         * Builds the live parameters from the current roster; only users with changed local audio properties need an entry. Sorted by session
         * for the binary search in [volume] / [isMuted].
         */
        fun of(users: Collection<UserState>): PlaybackParams {
            // Sorting by session is required because binarySearch on an unsorted array gives
            // undefined results. Only users whose volume or local mute differ from the default get
            // an entry.
            val adjusted = users.filter { it.isLocalMuted || it.localVolume != 1.0f }.sortedBy { it.session }
            // Returning the shared DEFAULT avoids allocating three empty arrays when no user is
            // adjusted.
            if (adjusted.isEmpty()) return DEFAULT
            return PlaybackParams(
                sessions = IntArray(adjusted.size) { adjusted[it].session },
                volumes = FloatArray(adjusted.size) { adjusted[it].localVolume },
                muted = BooleanArray(adjusted.size) { adjusted[it].isLocalMuted },
            )
        }
    }
}
