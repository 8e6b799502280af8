package koeln.becker.nomla.service

import android.service.quicksettings.Tile
import androidx.annotation.StringRes

import koeln.becker.nomla.R

/**
 * View state of the Quick Settings mute tile: the tile state and its subtitle string resource.
 */
data class MuteTileModel(
    val state: Int,
    @StringRes val subtitle: Int?,
) {
    companion object {
        /** [selfMuted] null = not connected. */
        fun of(selfMuted: Boolean?): MuteTileModel =
            when (selfMuted) {
                null -> MuteTileModel(Tile.STATE_UNAVAILABLE, R.string.drawer_not_connected)
                // The tile is active while muted, so it lights up when muted.
                true -> MuteTileModel(Tile.STATE_ACTIVE, R.string.a11y_state_muted)
                // Unmuted shows an inactive tile with no subtitle.
                false -> MuteTileModel(Tile.STATE_INACTIVE, null)
            }
    }
}
