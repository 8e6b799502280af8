package koeln.becker.nomla.util

import koeln.becker.nomla.R
import koeln.becker.nomla.mumble.model.UserState
import org.junit.Assert.assertEquals
import org.junit.Test

class UserStatusTest {

    @Test
    fun aDeafenedUserShowsDeafenedThoughAlsoMuted() {
        // Deafening oneself mutes too; the server's mute does not hide it.
        val user = UserState(1, "ana", 0, isMuted = true, isSelfMuted = true, isSelfDeafened = true)
        assertEquals(R.drawable.outline_circle_deafened, stateIconRes(UserStatus.of(user), null))
    }
}
