package koeln.becker.nomla.mumble.net

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReconnectPolicyTest {

    @Test
    fun backsOffWithinItsCapThenGivesUp() {
        val policy = ReconnectPolicy()
        val delays = generateSequence(1) { it + 1 }.map { policy.delayFor(it, 0.0) }.takeWhile { it != null }
            .map { it!! }.take(1000).toList()
        assertTrue("gives up", delays.size in 2 until 1000)
        assertTrue("grows", delays.zipWithNext().all { (a, b) -> b >= a } && delays.last() > delays.first())
        // The jitter only shortens; every later attempt is refused too.
        assertTrue(policy.delayFor(delays.size, 0.99)!! in 1..delays.last())
        assertNull(policy.delayFor(delays.size + 5, 0.5))
        assertNotNull(policy.delayFor(1, 0.5))
    }
}
