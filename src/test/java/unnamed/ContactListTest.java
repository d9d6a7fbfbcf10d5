/*
 * Builds a signed-in phone whose account has two groups, set up through a Peer signed in as the
 * same user. It checks collapsing a group, budi's presence, the tab opened by his message, moving
 * between the list and chat tabs, and the number keys that jump through rows. rows and select are
 * shared helpers that other tests use to read and move through the list.
 */
package unnamed;

import chatserver.ChatServer;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 6: the contact list with two groups: collapse, moves, presence, tabs. */
public class ContactListTest {
    /**
     * Signs ayu in on the phone with groups Friends (budi) and Kerja (cici), set up beforehand by
     * ayu from a peer. Rows: 0 rooms, 1 Friends, 2 budi, 3 Kerja, 4 cici.
     */
    static Phone twoGroups(ChatServer server) throws Exception {
        Peer ayu = new Peer(server, "ayu", "pw-ayu");
        // A group request (type 408) with the name in field 2 is answered by a type 401 reply with
        // the new group id in field 1.
        int kerja = ayu.reply(ayu.request(408, 2, "Kerja"), 401).getInt(1);
        // An add request (type 405) without a group in field 2 puts budi in Friends, and cici is
        // added with Kerja's id.
        ayu.reply(ayu.request(405, 12, "budi"), 402);
        ayu.reply(ayu.send(ChatServer.packet(405, 2, kerja, 12, "cici")), 402);
        return Phone.signedIn(server, "ayu");
    }

    static String rows() {
        String rows = "";
        // Starts at row 1, which skips row 0, and stops at the first missing row. Each display
        // name is followed by a space.
        for (int i = 1; ContactList.getEntry(i) != null; i++) {
            rows += ContactList.getEntry(i).displayName + " ";
        }
        return rows;
    }

    static Phone select(Phone phone, String name) {
        // Key 1 jumps to row 0, then DOWN moves row by row; more than 20 presses fails the check.
        phone.keyCode(Canvas.KEY_NUM1);
        for (int i = 0; !name.equals(ContactList.getEntry(ContactList.getSelectedIndex()).displayName); i++) {
            Phone.check("row " + name, i < 20);
            phone.key(Canvas.DOWN);
        }
        return phone;
    }

    @Test
    public void groupsCollapsePresenceShowsAndTabsSwitch() throws Exception {
        ChatServer server = Phone.server("ayu", "budi", "cici");
        Phone phone = twoGroups(server);
        assertEquals("Friends budi Kerja cici ", rows());
        // budi's status is 99 before he signs in and becomes 1 once his peer connects.
        assertEquals(99, ContactList.getEntry(2).status);

        // DOWN selects Friends (row 1), and FIRE collapses it without opening a menu; a second
        // FIRE expands it again.
        phone.key(Canvas.DOWN).key(Canvas.FIRE);
        assertEquals("Friends Kerja cici ", rows());
        assertEquals(0, phone.canvas.menuState);
        phone.key(Canvas.FIRE);
        assertEquals("Friends budi Kerja cici ", rows());

        Peer budi = new Peer(server, "budi", "pw-budi");
        phone.await("budi online", () -> ContactList.getEntry(2).status == 1);

        budi.send(ChatServer.packet(500, 1, (byte) 1, 3, (byte) 1, 4, "ayu", 8, "halo"));
        phone.await("budi's tab", () -> phone.canvas.chatPanel.getConversation(0) != null);
        // An incoming message opens a tab but the screen stays on the list (10); RIGHT shows the
        // chat (6) on tab 0.
        assertEquals(10, ChatCanvas.screenState);
        phone.key(Canvas.RIGHT);
        assertEquals(6, ChatCanvas.screenState);
        assertEquals(0, phone.canvas.chatPanel.selectedIndex);
        phone.key(Canvas.LEFT);
        assertEquals(10, ChatCanvas.screenState);
        phone.key(Canvas.LEFT);
        assertEquals(0, phone.canvas.chatPanel.selectedIndex);
    }

    @Test
    public void keysJumpThroughTheRows() throws Exception {
        Phone phone = twoGroups(Phone.server("ayu", "budi", "cici"));
        // Keys 7 and 9 select the last row (4), and keys 1 and 3 select the first row (0).
        phone.keyCode(Canvas.KEY_NUM7);
        assertEquals(4, ContactList.getSelectedIndex());
        phone.key(Canvas.UP);
        assertEquals("Kerja", ContactList.getEntry(ContactList.getSelectedIndex()).displayName);
        phone.keyCode(Canvas.KEY_NUM1);
        assertEquals(0, ContactList.getSelectedIndex());
        phone.keyCode(Canvas.KEY_NUM9);
        assertEquals(4, ContactList.getSelectedIndex());
        phone.keyCode(Canvas.KEY_NUM3);
        assertEquals(0, ContactList.getSelectedIndex());
    }
}
