/*
 * Feeds Mumble control messages straight into the handler that SessionModel.attach returns, then
 * checks the ServerState published in model.state. It also checks the events and the avatar
 * sessions that the model reports through the two lists passed to attach. The connection is built
 * but never connected, and its listener returns null for every call. The cases cover sorting,
 * partial user updates, two-way channel links, local volumes keyed by user hash, hash-only
 * comments and whisper-target ids.
 */
package koeln.becker.nomla.mumble.protocol

import com.google.protobuf.ByteString
import java.lang.reflect.Proxy
import koeln.becker.nomla.mumble.model.LocalUserSettings
import koeln.becker.nomla.mumble.model.Message
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.mumble.model.WhisperTarget
import koeln.becker.nomla.mumble.model.WhisperTargetList
import koeln.becker.nomla.mumble.net.ConnectionParams
import koeln.becker.nomla.mumble.net.NomlaConnection
import koeln.becker.nomla.mumble.protobuf.Mumble
import koeln.becker.nomla.mumble.session.NomlaEvent
import koeln.becker.nomla.mumble.session.SessionModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The server's control messages, fed as the connection thread does, and the model they publish. */
class ModelHandlerTest {

    private val events = mutableListOf<NomlaEvent>()
    private val avatars = mutableListOf<Int>()
    private val model = SessionModel(LocalUserSettings(emptyMap(), emptySet(), emptySet(), null))
    private val handler = model.attach(connection(), events::add, avatars::add)
    /**
     * The state is re-read on every access because messages publish a new value.
     */
    private val state: ServerState get() = model.state.value!!

    @Test
    fun aServerSessionBecomesTheModel() {
        channel(0) { setName("Root") }
        channel(1) { setName("Zulu").setParent(0).setPosition(0) }
        channel(2) { setName("Alpha").setParent(0).setPosition(1) }
        user(10) { setName("me").setChannelId(1) }
        user(11) { setName("bob").setChannelId(1).setTextureHash(ByteString.copyFromUtf8("avatar")) }
        user(12) { setName("carol").setChannelId(2) }
        val users = state.users
        // ServerSync names session 10 as the local user, which is why selfChannel and the
        // "SelfStateChanged" event refer to "me".
        handler.onServerSync(Mumble.ServerSync.newBuilder().setSession(10).setPermissions(0x40).build())
        // The sync must leave the users collection as the same instance; it is not rebuilt.
        assertSame(users, state.users)
        // Moving the local user after sync is what produces the single SelfStateChanged in the
        // expected events.
        user(10) { setChannelId(2) }
        // Removing bob empties channel 1.
        handler.onUserRemove(Mumble.UserRemove.newBuilder().setSession(11).build())
        handler.onTextMessage(Mumble.TextMessage.newBuilder().setActor(12).addChannelId(2).setMessage("hi").build())
        handler.onPermissionDenied(
            Mumble.PermissionDenied.newBuilder()
                .setType(Mumble.PermissionDenied.DenyType.Permission).setPermission(0x40).setChannelId(1).build(),
        )

        // Zulu has position 0 and Alpha position 1, so subchannels come in position order, not
        // name order.
        assertEquals(listOf(1, 2), state.subchannels(0).map { it.id })
        assertEquals(listOf("carol", "me"), state.usersIn(2).map { it.name })
        assertEquals(emptyList<Any>(), state.usersIn(1))
        assertEquals("Alpha", state.selfChannel?.name)
        assertEquals(0x40, state.permissions)
        // Only bob carried a texture hash, so only session 11 is reported for an avatar, and only
        // once.
        assertEquals(listOf(11), avatars)
        assertEquals(
            listOf(
                NomlaEvent.SelfStateChanged,
                NomlaEvent.TextMessage(Message(12, "carol", "hi")),
                NomlaEvent.PermissionDenied(Mumble.PermissionDenied.DenyType.Permission, null, 0x40, 1, null),
            ),
            events,
        )
    }

    @Test
    fun aUserStateChangesOnlyTheFieldsItHolds() {
        // The second message holds only selfDeaf, so name, channel and selfMute must survive it.
        user(10) { setName("me").setChannelId(3).setSelfMute(true) }
        user(10) { setSelfDeaf(true) }

        val me = state.user(10)!!
        assertEquals(listOf("me", 3, true, true), listOf(me.name, me.channel, me.isSelfMuted, me.isSelfDeafened))
    }

    @Test
    fun channelLinksGoBothWaysAndTheLinksListReplacesThem() {
        for (id in 0..3) channel(id) { setName("c$id").setParent(0) }
        // Setting links on channel 1 also links channel 2 back to 1. The later add and remove
        // messages likewise change both ends: 1 and 3 become linked, and 1 and 2 become unlinked.
        channel(1) { addLinks(2) }
        channel(3) { addLinksAdd(1) }
        channel(1) { addLinksRemove(2) }
        assertEquals(listOf(setOf(3), emptySet(), setOf(1)), listOf(1, 2, 3).map { state.channel(it)!!.links })

        // A full links list replaces channel 1's links, taking {3} to {2}. It also removes 1 from
        // channel 3 and adds it to channel 2.
        channel(1) { addLinks(2) }
        assertEquals(listOf(setOf(2), setOf(1), emptySet()), listOf(1, 2, 3).map { state.channel(it)!!.links })
        // The message held no name, so the name stays "c1".
        assertEquals("c1", state.channel(1)!!.name)
    }

    @Test
    fun aLocalVolumeFollowsTheUserKeyAcrossLeavingAndRejoining() {
        user(11) { setName("bob").setHash("cafe") }
        // The volume is set by session, but it is stored under the user's hash "cafe".
        handler.onLocal(LocalInput.Volume(11, 0.5f))
        handler.onUserRemove(Mumble.UserRemove.newBuilder().setSession(11).build())
        // A new session with the same hash gets the 0.5 volume back, even though its name differs.
        user(21) { setName("bobby").setHash("cafe") }

        assertEquals(mapOf("cafe" to 0.5f), state.local.volumes)
        assertEquals(0.5f, model.playbackParams.volume(21))
    }

    @Test
    fun aCommentOrDescriptionSentAsItsHashOnlyIsNoLongerHeld() {
        channel(0) { setName("Root").setDescription("<b>Welcome</b>") }
        user(10) { setName("me").setComment("hello") }
        assertEquals(listOf("<b>Welcome</b>", "hello"), listOf(state.channel(0)!!.description, state.user(10)!!.comment))

        // A message without a comment leaves the stored comment in place.
        user(10) { setSelfMute(true) }
        assertEquals("hello", state.user(10)!!.comment)
        // A hash alone means the text is not held here, so both the description and the comment
        // become null.
        channel(0) { setDescriptionHash(ByteString.copyFromUtf8("long")) }
        user(10) { setCommentHash(ByteString.copyFromUtf8("long")) }
        assertEquals(listOf(null, null), listOf(state.channel(0)!!.description, state.user(10)!!.comment))
    }

    @Test
    fun whisperTargetsGetTheIds1To30AndNoMore() {
        val list = WhisperTargetList()
        val target = WhisperTarget { Mumble.VoiceTarget.Target.getDefaultInstance() }

        // Thirty appends return ids 1 through 30, and the thirty-first append returns a negative
        // value. Freeing 7 lets the next append reuse it.
        assertEquals((1..30).toList(), List(30) { list.append(target).toInt() })
        assertTrue(list.append(target) < 0)
        list.free(7)
        assertEquals(7, list.append(target).toInt())
    }

    private fun channel(id: Int, fields: Mumble.ChannelState.Builder.() -> Unit) {
        // Only the id and the fields the lambda sets are present, so the handler sees has-flags
        // for nothing else. The partial-update tests rely on this.
        handler.onChannelState(Mumble.ChannelState.newBuilder().setChannelId(id).apply(fields).build())
    }

    private fun user(session: Int, fields: Mumble.UserState.Builder.() -> Unit) {
        handler.onUserState(Mumble.UserState.newBuilder().setSession(session).apply(fields).build())
    }

    private companion object {
        /** A connection that is never connected; its listener ignores every callback. */
        fun connection(): NomlaConnection {
            // A dynamic proxy implements the listener and returns null for every method call.
            val listener = Proxy.newProxyInstance(
                NomlaConnection.Listener::class.java.classLoader,
                arrayOf(NomlaConnection.Listener::class.java),
            ) { _, _, _ -> null } as NomlaConnection.Listener
            val server = Server(1, "test", "localhost", 64738, "me", null)
            return NomlaConnection(ConnectionParams(server), listener) { it.run() }
        }
    }
}
