/*
 * Tests how the signed-in phone answers a contact request that another socket user sends through
 * the test ChatServer. The request helper signs in a Peer, sends a type 405 packet naming ayu, and
 * waits for both the server's 402 reply and screen 8 on the phone. inAChat first builds the
 * two-group list and opens a chat, so the tests can check that answering returns to the list. Each
 * test then checks the rows that ContactListTest reads and the type 413 or 414 packet the server
 * last received.
 */
package unnamed;

import chatserver.ChatServer;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 10: contact requests (screen 8) accepted with either box setting, and rejected. */
public class ContactRequestTest {
    // The requester asks for ayu, whose phone then shows screen 8.
    static Peer request(Phone phone, ChatServer server, String user) throws Exception {
        // The Peer signs in with the password that Phone.server gives every account: "pw-"
        // followed by the name.
        Peer peer = new Peer(server, user, "pw-" + user);
        peer.reply(peer.request(405, 12, "ayu"), 402);
        // The 402 reply only shows that the server took the request; waiting for screen 8 makes
        // sure the phone has it before a test presses its rows.
        phone.awaitScreen(8);
        return peer;
    }

    // ayu's phone (twoGroups) in a chat with budi: a request's answer then shows the list.
    private static Phone inAChat(ChatServer server) throws Exception {
        Phone phone = ContactListTest.twoGroups(server);
        new Peer(server, "budi", "pw-budi");
        // The chat is opened only after the ContactList entry at index 2 reports status 1, because
        // its Peer has only just signed in.
        phone.await("budi online", () -> ContactList.getEntry(2).status == 1);
        return PrivateChatTest.fireOn(phone, "budi").awaitScreen(6);
    }

    @Test
    public void acceptedWithBothBoxes() throws Exception {
        ChatServer server = Phone.server("ayu", "budi", "cici", "dedi");
        Phone phone = inAChat(server);

        request(phone, server, "dedi");
        // Pressing "Golek Nomer" toggles that box, "Huk-uh" accepts, and "Kerja" picks the group
        // for the new contact, after which screen 10 must come back.
        phone.press("Golek Nomer").press("Huk-uh").choose("Kerja").awaitScreen(10);
        assertNull(phone.canvas.chatPanel.getCurrent());
        assertEquals("Friends budi Kerja cici dedi ", ContactListTest.rows());
        Packet sent = server.lastReceived(413);
        // Field 1 is expected to name the requester, with bytes 2 and 4 both at 1.
        assertEquals("dedi 1 1", sent.getString(1) + " " + sent.getByte(2) + " " + sent.getByte(4));
        // Field 3 must carry the groupId of the ContactList entry at index 3.
        assertEquals(ContactList.getEntry(3).groupId, (int) sent.getInt(3));
    }

    @Test
    public void acceptedWithoutAddingOrRejected() throws Exception {
        ChatServer server = Phone.server("ayu", "budi", "cici", "eka", "fani");
        Phone phone = inAChat(server);

        request(phone, server, "eka");
        // Here the "Nambah neng Kontak" box is pressed, so byte 2 of the 413 packet is expected to
        // be 0 and no row for eka appears, even though "Friends" is chosen.
        phone.press("Nambah neng Kontak").press("Huk-uh").choose("Friends").awaitScreen(10);
        assertNull(phone.canvas.chatPanel.getCurrent());
        assertEquals("Friends budi Kerja cici ", ContactListTest.rows());
        assertEquals(0, (int) server.lastReceived(413).getByte(2));

        request(phone, server, "fani");
        // Rejecting sends a type 414 packet with the requester's name in field 1 and leaves the
        // rows unchanged.
        phone.press("Tolak").awaitScreen(10);
        assertEquals("fani", server.lastReceived(414).getString(1));
        assertEquals("Friends budi Kerja cici ", ContactListTest.rows());
    }

    @Test
    public void aNumberSharedAfterAnEditUpdatesOnlyItsRow() throws Exception {
        ChatServer server = Phone.server("ayu", "budi", "cici");
        Phone phone = ContactListTest.twoGroups(server);
        ContactListTest.select(phone, "budi").soft("Menu").choose("Ndeloki Detail").awaitScreen(9);
        // The display name is edited on screen 9 before the unasked row arrives, so the check
        // below shows that the later row does not undo the edit.
        phone.fill("Tampilan Jeneng", "Budi S").press("Benak'ke");
        phone.await("the new name", () -> ContactListTest.rows().equals("Friends Budi S Kerja cici "));

        // cici accepts ayu's request (made in twoGroups) sharing her number: the stand-in sends
        // ayu cici's row unasked, after the edit's own reply
        new Peer(server, "cici", "pw-cici").send(ChatServer.packet(413, 1, "ayu", 2, (byte) 0, 4, (byte) 1));
        // Phone.server gives each account "0800" plus the length of its name, so cici's number is
        // "08004"; only entry 4's phoneNumber changes, while the rows keep "Budi S".
        phone.await("cici's number", () -> "08004".equals(ContactList.getEntry(4).phoneNumber));
        assertEquals("Friends Budi S Kerja cici ", ContactListTest.rows());
    }
}
