/*
 * Drives the phone through private chats with budi, a Peer connected to the in-memory ChatServer.
 * One chat goes over MSN through the protocol picker. The other scrolls, keeps a blank message
 * unsent, and shows the server's refusal once budi signs out. The static helpers are shared with
 * other tests: friends() links accounts both ways, fireOn() opens a contact, and next() and
 * awaitLine() poll for a packet or a screen line with a time limit.
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import static chatserver.ChatServer.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Job 11: a private chat between the phone (ayu) and a Peer (budi). */
public class PrivateChatTest {
    /** Signs each Peer in, each adding the others as contacts (405); the last Peer is to be the phone's user. */
    static Peer[] friends(ChatServer server, String... users) throws Exception {
        Peer[] peers = new Peer[users.length];
        for (int i = 0; i < users.length; i++) {
            peers[i] = new Peer(server, users[i], "pw-" + users[i]);
            for (String other : users) {
                if (!other.equals(users[i])) {
                    // Each Peer adds every other user by name in field 12 and expects a 402
                    // answer. The server sends 402 only when the name is an existing account that
                    // is not yet listed, so every name must already be an account. Because each
                    // user adds all the others, every pair ends up listed both ways, and the array
                    // keeps the order of the names given.
                    peers[i].reply(peers[i].request(405, 12, other), 402);
                }
            }
        }
        return peers;
    }

    /** Selects the list row with this name and presses FIRE (a contact's "Perang"). */
    static Phone fireOn(Phone phone, String name) {
        // The selection moves down one row per DOWN key until the row's display name matches. The
        // check before each key fails the test when there is no next row, instead of pressing DOWN
        // forever.
        while (!name.equals(ContactList.getEntry(ContactList.getSelectedIndex()).displayName)) {
            Phone.check("no row " + name, ContactList.getEntry(ContactList.getSelectedIndex() + 1) != null);
            phone.key(Canvas.DOWN);
        }
        return phone.key(Canvas.FIRE);
    }

    static Conversation shown(Phone phone) {
        return phone.canvas.chatPanel.getConversation(phone.canvas.chatPanel.selectedIndex);
    }

    /** Waits for a message line in the shown conversation. */
    static Phone awaitLine(Phone phone, String line) {
        // Screen state 6 is the chat screen, the one opened chats are awaited with, so a line
        // shown elsewhere does not count.
        return phone.await("the line " + line, () -> ChatCanvas.screenState == 6 && shows(phone, line));
    }

    /** Whether the canvas shows this line. */
    static boolean shows(Phone phone, String line) {
        // The newline on each side makes this a whole-line match: "budi: balesan 1" does not match
        // a screen that shows only "budi: balesan 15".
        return phone.shows().contains("\n" + line + "\n");
    }

    /** Waits for the first packet of this type that the Peer got after its first `from` packets. */
    static Packet next(Peer peer, int from, int type) {
        // The loop polls for up to 15 seconds. It scans only the packets from index `from` on,
        // holding the list's lock so the list is not changed under the subList view during the
        // scan.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            synchronized (peer.received) {
                for (Packet p : peer.received.subList(from, peer.received.size())) {
                    if (p.type == type) {
                        return p;
                    }
                }
            }
            Thread.yield();
        }
        throw new AssertionError("the peer got no " + type);
    }

    @Test
    public void chatsWithAContactThroughTheProtocolPicker() throws Exception {
        ChatServer server = Phone.server("ayu", "budi");
        Peer budi = new Peer(server, "budi", "pw-budi");
        budi.reply(budi.request(405, 12, "ayu"), 402);
        // Field 15 of the 907 is budi's MSN user name and field 16 its password. The 206 with
        // service 2 then signs him in there, so the server knows budi@msn as his MSN name.
        budi.reply(budi.send(packet(907, 15, "budi@msn", 16, "pw")), 1);
        budi.reply(budi.send(packet(206, 1, (byte) 2)), 1);
        Peer ayu = new Peer(server, "ayu", "pw-ayu");
        // ayu's entry for budi carries his MSN name in field 14, which is how the server's
        // presence updates for budi@msn reach that entry.
        ayu.reply(ayu.send(packet(405, 12, "budi", 14, "budi@msn")), 402);
        ayu.reply(ayu.send(packet(907, 15, "ayu@msn", 16, "pw")), 1);
        // both signed in to MSN (907, then 206), budi listed with his MSN name: "Perang" offers an MSN chat
        Phone phone = new Phone().stored(server, 1).signIn("ayu", "pw-ayu").start().press("MSN").enter();
        // budi's entry is at index 2, after the two entries that SignInTest checks by type.
        phone.await("budi on MSN", () -> ChatCanvas.msnChatEnabled && ContactList.getEntry(2).msnStatus == 1);

        fireOn(phone, "budi").choose("MSN chat").awaitScreen(6);
        int mark = budi.received.size();
        phone.soft("Nulis").type("halo budi");
        Packet sent = next(budi, mark, 500);
        // The phone sends protocol 4, which the server's message() turns into service 4 - 2 = 2.
        // That is the MSN service budi and ayu signed in to above. The text travels in field 8.
        assertEquals("4 halo budi", sent.getByte(1) + " " + sent.getString(8));
        // budi answers on the same protocol, from his MSN name to ayu's. His line shows the MSN
        // name, while ayu's own line uses her user name.
        budi.send(packet(500, 1, (byte) 4, 2, "budi@msn", 3, (byte) 1, 4, "ayu@msn", 8, "halo ayu"));
        awaitLine(phone, "budi@msn: halo ayu");
        Phone.check("the own line", shows(phone, "ayu: halo budi"));

        phone.soft("Menu").choose("Metu Soko Kumpul").awaitScreen(10);
        assertNull(phone.canvas.chatPanel.getCurrent());
        assertFalse(phone.ended());
    }

    @Test
    public void scrollsKeepsABlankMessageAndShowsARefusal() throws Exception {
        ChatServer server = Phone.server("ayu", "budi");
        // friends() returns the Peers in the order of the names given, so [0] is budi, who now has
        // ayu as a contact and is listed by her.
        Peer budi = friends(server, "budi", "ayu")[0];
        Phone phone = Phone.signedIn(server, "ayu");
        fireOn(phone, "budi").awaitScreen(6);
        // Fifteen lines are more than the chat view shows at once, so there is something to scroll
        // over.
        for (int i = 1; i <= 15; i++) {
            budi.send(packet(500, 1, (byte) 1, 2, "budi", 3, (byte) 1, 4, "ayu", 8, "balesan " + i));
        }
        // Waiting for the last reply means all fifteen have arrived and the view sits at the
        // bottom.
        awaitLine(phone, "budi: balesan 15");

        // up and down move the view over the long conversation, a line a key
        phone.key(Canvas.UP).key(Canvas.UP);
        // Two UP keys from the bottom leave balesan 13 as the last visible line: one line per key.
        Phone.check("two lines up", shows(phone, "budi: balesan 13") && !shows(phone, "budi: balesan 14"));
        phone.key(Canvas.DOWN);
        Phone.check("one line down", shows(phone, "budi: balesan 14") && !shows(phone, "budi: balesan 15"));
        // The second DOWN returns the view to the bottom before the blank-message check.
        phone.key(Canvas.DOWN);

        // whitespace only: the box stays open, nothing is sent
        Packet last = server.lastReceived(500);
        phone.soft("Nulis").await("a text box", () -> phone.canvas.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) phone.canvas.display.getCurrent();
        box.setString("   ");
        phone.soft("Kirim");
        Phone.check("the box stays", phone.canvas.display.getCurrent() == box);
        phone.soft("Mbalik").awaitScreen(6);
        Phone.check("nothing was sent", server.lastReceived(500) == last);

        // budi leaves: the server refuses the next message and the chat shows it
        budi.send(packet(300));
        phone.await("budi offline", () -> ContactList.getEntry(2).usernameStatus == 99);
        phone.soft("Nulis").type("isih ono?");
        awaitLine(phone, "Bubrah: budi is not signed in.");
    }
}
