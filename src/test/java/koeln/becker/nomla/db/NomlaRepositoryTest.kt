/*
 * Checks the repository over its SQLite database on Robolectric's application context. The first
 * test writes servers and a certificate and closes the database. It then builds a second
 * repository on a new database object for the same context and expects the same rows back, so the
 * data is read from storage and not from the first repository. The second test pins a channel for
 * one of two servers and reads each server's pinned set from its flow.
 */
package koeln.becker.nomla.db

import koeln.becker.nomla.mumble.model.Server
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NomlaRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun serversAndCertificatesAreKeptAcrossRepositories() = runBlocking {
        val database = NomlaSQLiteDatabase(context)
        val repository = NomlaRepository(database)
        // addServer returns the stored server, so comparing it later with the servers list checks
        // the assigned id and the kept fields together.
        val added = repository.io { addServer(Server(-1, "Home", "mumble.example.org", 64738, "ana", null)) }
        val kept = repository.io { addServer(Server(-1, "Work", "voice.example.com", 64739, "ana", "secret")) }
        val updated = added.copy(username = "bea")
        repository.io { updateServer(updated) }
        // The list is compared in order: the updated Home row still comes before Work.
        assertEquals(listOf(updated, kept), repository.io { servers })
        val certificate = repository.io { addCertificate("ana.p12", byteArrayOf(1, 2, 3)) }
        // The first database is closed before reopening, so the second repository sees only what
        // was written.
        database.close()

        val reopened = NomlaRepository(NomlaSQLiteDatabase(context))
        assertEquals(listOf(updated, kept), reopened.io { servers })
        assertEquals(listOf(certificate), reopened.io { certificates })
        assertArrayEquals(byteArrayOf(1, 2, 3), reopened.io { getCertificateData(certificate.id) })
        reopened.io { removeServer(updated) }
        assertEquals(listOf(kept), reopened.io { servers })
    }

    @Test
    fun aPinnedChannelShowsForItsServerOnly() = runBlocking {
        // Bounds the flow reads below, which would otherwise wait forever if no non-null set
        // arrived.
        withTimeout(TIMEOUT_MS) {
            val repository = NomlaRepository(NomlaSQLiteDatabase(context))
            val (home, work) = repository.io {
                listOf("a.example.org", "b.example.org").map { addServer(Server(-1, it, it, 64738, "ana", null)) }
            }
            // join waits for the write to finish, so the reads below come after it.
            repository.pinnedChannels.setPinned(home.id, 7, true).join()
            // filterNotNull then first takes the first non-null set, so a null emission does not
            // end the read early.
            assertEquals(listOf(7), repository.pinnedChannels.of(home.id).filterNotNull().first().toList())
            // The other server's set is empty: pins are kept per server id, not per channel number
            // alone.
            assertEquals(emptyList<Int>(), repository.pinnedChannels.of(work.id).filterNotNull().first().toList())
        }
    }

    private companion object {
        const val TIMEOUT_MS = 5_000L
    }
}
