/*
 * ServerCommands is given a send function in place of a socket. Here that function records each
 * message with its TCP type, and the tests decode the recorded protobufs the way a server would.
 * They check the handshake's order and fields, where a tree text message puts its id, and that
 * self mute/deaf updates name no session.
 */
package koeln.becker.nomla.mumble.protocol

import com.google.protobuf.MessageLite
import koeln.becker.nomla.mumble.net.TcpMessageType
import koeln.becker.nomla.mumble.protobuf.Mumble
import koeln.becker.nomla.mumble.util.MumbleVersion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The control messages the client sends, as the server reads them. */
class ServerCommandsTest {

    private val sent = mutableListOf<Pair<MessageLite, TcpMessageType>>()
    /**
     * Each sent message is kept in order, so sent[0] is the first message the command emitted.
     */
    private val commands = ServerCommands { message, type -> sent += message to type }

    @Test
    fun handshakeIntroducesTheClientThenAuthenticatesWithOpus() {
        commands.handshake("Nomla", "15", "alice", null, listOf("tok"))

        assertEquals(listOf(TcpMessageType.Version, TcpMessageType.Authenticate), sent.map { it.second })
        val version = sent[0].first as Mumble.Version
        assertEquals(MumbleVersion.CLIENT_V2, version.versionV2)
        // versionV1 packs major, minor and patch into one byte each: 0x01, 0x05, 0x00 is 1.5.0.
        assertEquals(0x010500, version.versionV1)
        val authenticate = sent[1].first as Mumble.Authenticate
        assertEquals("alice", authenticate.username)
        // A null password leaves the field unset rather than empty.
        assertFalse(authenticate.hasPassword())
        assertEquals(listOf("tok"), authenticate.tokensList)
        assertTrue(authenticate.opus)
    }

    @Test
    fun aTreeMessageGoesToTheTreeNotTheChannel() {
        commands.sendChannelTextMessage(4, "hi", tree = true)
        commands.sendChannelTextMessage(4, "hi", tree = false)

        val (tree, channel) = sent.map { it.first as Mumble.TextMessage }
        // With tree set, the id goes only into treeId, and channelId stays empty.
        assertEquals(listOf(4), tree.treeIdList)
        assertTrue(tree.channelIdList.isEmpty())
        assertEquals(listOf(4), channel.channelIdList)
    }

    @Test
    fun selfStateCarriesNoSessionSoTheServerAppliesItToTheSender() {
        commands.setSelfMuteDeafState(mute = true, deaf = false)

        val state = sent.single().first as Mumble.UserState
        // No session is set, and selfDeaf is present even though it is false, so the server also
        // receives the explicit deaf value.
        assertFalse(state.hasSession())
        assertTrue(state.selfMute)
        assertTrue(state.hasSelfDeaf())
    }
}
