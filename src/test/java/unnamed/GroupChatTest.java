/*
 * Drives one phone through a group chat. ayu, budi and citra come from PrivateChatTest.friends,
 * and ayu opens a chat with budi and invites citra from its menu. The Peers for budi and citra
 * record what the server forwards. From both ends, the test checks the invitation (types 750 and
 * 751), a written message (500), the participant list and the leave packet (753).
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 15: a private chat turned group chat by an invitation; add a participant; leave. */
public class GroupChatTest {
    @Test
    public void invitesAContactAddsAParticipantAndLeaves() throws Exception {
        ChatServer server = Phone.server("ayu", "budi", "citra");
        Peer[] peers = PrivateChatTest.friends(server, "budi", "citra", "ayu");
        Phone phone = Phone.signedIn(server, "ayu");
        PrivateChatTest.fireOn(phone, "budi").awaitScreen(6);
        // Each Peer's received count before the invitation is the mark handed to
        // PrivateChatTest.next below, together with the packet type wanted.
        int budiMark = peers[0].received.size(), citraMark = peers[1].received.size();
        phone.soft("Menu").choose("Ngundang Bocah").choose("citra");
        // The tab shown changes from type 1 to type 2 once the invitation goes through, and its
        // roomId is the id that budi is expected to be sent.
        phone.await("the group chat", () -> phone.canvas.menuState == 0 && PrivateChatTest.shown(phone).type == 2);
        String id = PrivateChatTest.shown(phone).roomId;
        assertEquals("budi", server.lastReceived(751).getString(1));
        assertEquals(id, PrivateChatTest.next(peers[0], budiMark, 750).getString(1));
        assertEquals("ayu", PrivateChatTest.next(peers[1], citraMark, 750).getString(2));

        phone.soft("Nulis").type("kabeh kumpul");
        // The written message is expected in field 8 of the 500 packet that citra receives.
        assertEquals("kabeh kumpul", PrivateChatTest.next(peers[1], citraMark, 500).getString(8));

        phone.soft("Menu").choose("Nambah neng Kontak");
        phone.await("the people", () -> phone.canvas.menuState == 35);
        // Menu state 35 lists the chat's other users in order: budi, then citra.
        assertEquals("budi citra", phone.menu().getText(0) + " " + phone.menu().getText(1));
        phone.choose("citra").awaitScreen(4);
        // Choosing citra opens screen 4 with her name as the value of row 1.
        assertEquals("citra", phone.canvas.panel.getValue(1));
        phone.soft("Mbalik").awaitScreen(6);

        phone.soft("Menu").choose("Metu Soko Kumpul");
        // Leaving turns the tab back to type 1 and sends the room id in field 1 of a 753 packet.
        phone.await("the tab closed", () -> phone.canvas.menuState == 0 && PrivateChatTest.shown(phone).type == 1);
        assertEquals(id, server.lastReceived(753).getString(1));
    }
}
