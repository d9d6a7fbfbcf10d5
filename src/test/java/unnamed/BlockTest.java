/*
 * Blocks budi from the phone's private chat with him and checks the block request, then unblocks
 * him from the block list under settings. It then checks that only messages sent after unblocking
 * reach the chat, and finally that an empty list shows its own dialog. budi's messages come from a
 * Peer connected to the same in-process server.
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 13: block a chat partner, see and empty the block list from settings. */
public class BlockTest {
    /**
     * Sends a chat message (type 500) through the peer, with the sender in field 2, the recipient
     * in field 4 and the text in field 8.
     */
    private static void say(Peer peer, String from, String to, String text) throws Exception {
        peer.send(ChatServer.packet(500, 1, (byte) 1, 2, from, 3, (byte) 1, 4, to, 8, text));
    }

    @Test
    public void blocksAChatPartnerThenUnblocksFromTheList() throws Exception {
        ChatServer server = Phone.server("ayu", "budi");
        Peer budi = PrivateChatTest.friends(server, "budi", "ayu")[0];
        Phone phone = Phone.signedIn(server, "ayu");
        PrivateChatTest.fireOn(phone, "budi").awaitScreen(6);
        phone.soft("Menu").choose("Jeneng Di Blok").awaitDialog("budi");
        phone.soft("Terus").awaitScreen(6);
        // The block request (type 417) names the blocked user in field 1.
        assertEquals("budi", server.lastReceived(417).getString(1));
        // This message is sent while budi is blocked, and the test later checks that it never
        // appears.
        say(budi, "budi", "ayu", "sebelum");

        phone.key(Canvas.LEFT).awaitScreen(10);
        phone.soft("Menu").choose("Setingan").choose("Blok Musuh");
        phone.await("the block list", () -> phone.canvas.menuState == 34);
        assertEquals("budi", phone.menu().getText(0));
        assertEquals(1, phone.menu().size());
        phone.soft("Mbuka Blok").awaitScreen(10);
        // Unblocking sends type 417 again, with byte 1 in field 2.
        assertEquals(1, server.lastReceived(417).getByte(2).intValue());

        say(budi, "budi", "ayu", "sesudah");
        // RIGHT moves from the contact list to budi's chat tab.
        phone.key(Canvas.RIGHT);
        PrivateChatTest.awaitLine(phone, "budi: sesudah");
        assertFalse(PrivateChatTest.shows(phone, "budi: sebelum"));

        phone.key(Canvas.LEFT).awaitScreen(10).soft("Menu").choose("Setingan").choose("Blok Musuh");
        phone.awaitDialog("Blokmu kosong Mbul.");
    }
}
