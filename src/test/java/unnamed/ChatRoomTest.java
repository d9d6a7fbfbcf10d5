/*
 * Drives the chat-room features against an in-process server. The first test covers the paged room
 * list, the news dialog, recent rooms and search. The second has ayu on the phone create a room
 * that a Peer (budi) joins, then covers room and private messages, the member list, kicking, and
 * leaving. awaitMenu waits for a pop-up by exact title, and tab walks the conversation tabs until
 * the wanted one shows.
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 14: the chat-room list, and a room shared by the phone (ayu) and a Peer (budi). */
public class ChatRoomTest {
    private static Phone awaitMenu(Phone phone, String title) {
        // Accepts any open menu state except 23, and the title must match exactly, page suffix
        // included.
        return phone.await("the menu " + title, () -> phone.canvas.menuState > 0 && phone.canvas.menuState != 23 && title.equals(phone.menu().title));
    }

    /** Moves right through the tabs to the conversation with this room id or user name. */
    private static Phone tab(Phone phone, String name) {
        // Gives up after five presses of RIGHT, throwing AssertionError.
        for (int i = 0; i < 5; i++) {
            Conversation shown = PrivateChatTest.shown(phone);
            if (shown != null && (name.equals(shown.roomId) || name.equals(shown.getUsername()))) {
                return phone;
            }
            phone.key(Canvas.RIGHT);
        }
        throw new AssertionError("no tab " + name);
    }

    @Test
    public void listsRoomsInPagesWithSearchNewsAndRecentRooms() throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = Phone.signedIn(server, "ayu");
        PrivateChatTest.fireOn(phone, "Medan Perang");
        // With no rooms on the server, the list shows the "Rume Sepi" dialog.
        awaitMenu(phone, "Medan Perang").choose("Medan Liane").awaitDialog("Rume Sepi");
        phone.soft("Mbalik");
        awaitMenu(phone, "Medan Perang");

        for (int i = 1; i <= 6; i++) {
            server.addRoom("medan" + i);
        }
        // A news text set on the server is shown as a dialog before the list.
        server.roomNews = "Berita soko medan";
        phone.choose("Medan Liane").awaitDialog("Berita soko medan");
        server.roomNews = null;
        phone.soft("Terus");
        // The list shows five rooms per page: medan5 is index 4 on page 1 and medan6 is index 0 on
        // page 2. "Lanjut" goes to the next page and "Mbalik" to the previous one.
        awaitMenu(phone, "Medan Perang (1/2)");
        assertEquals("medan5", phone.menu().getText(4));
        phone.choose("Lanjut");
        awaitMenu(phone, "Medan Perang (2/2)");
        assertEquals("medan6", phone.menu().getText(0));
        phone.choose("Mbalik");
        awaitMenu(phone, "Medan Perang (1/2)");
        phone.choose("Lanjut");
        awaitMenu(phone, "Medan Perang (2/2)").choose("medan6").awaitScreen(10);
        phone.await("the room's tab", () -> phone.canvas.chatPanel.getConversation(0) != null);
        assertEquals("medan6", phone.canvas.chatPanel.getConversation(0).roomId);

        // the room joined comes back among the recent ones; a new listing starts at page 1
        PrivateChatTest.fireOn(phone, "Medan Perang");
        awaitMenu(phone, "Medan Perang");
        // The list request (type 700) sends the recent rooms in field 3, each preceded by ';'. The
        // recent room is then listed first.
        assertEquals(";medan6", server.lastReceived(700).getString(3));
        assertEquals("medan6", phone.menu().getText(0));
        phone.choose("Medan Liane");
        awaitMenu(phone, "Medan Perang (1/2)").soft("Mbalik").choose("Golek-golek").awaitScreen(34);
        phone.fill("Jeneng Medan", "an6").press("Golek-golek");
        awaitMenu(phone, "Medan Perang (1/1)");
        // A search sends its text in field 1 of type 700, and only medan6 matches "an6".
        assertEquals("an6", server.lastReceived(700).getString(1));
        assertEquals(1, phone.menu().size());
    }

    @Test
    public void createsARoomAndChatsKicksAndLeavesInIt() throws Exception {
        ChatServer server = Phone.server("ayu", "budi");
        Peer budi = new Peer(server, "budi", "pw-budi");
        Phone phone = Phone.signedIn(server, "ayu");
        PrivateChatTest.fireOn(phone, "Medan Perang");
        awaitMenu(phone, "Medan Perang").choose("Jeneng Medan Anyar").awaitScreen(11);
        phone.fill("Jeneng Medan Anyar", "pasar").press("Gawe").awaitScreen(10);
        phone.await("the room's tab", () -> phone.canvas.chatPanel.getConversation(0) != null);
        tab(phone, "pasar").awaitScreen(6);
        Conversation room = PrivateChatTest.shown(phone);
        // The new room's conversation has type 3.
        assertEquals(3, room.type);

        // budi joins the room with a type 703 request naming it in field 1.
        budi.reply(budi.request(703, 1, "pasar"), 1);
        PrivateChatTest.awaitLine(phone, "pasar: budi has entered.");
        // mark records how many packets budi had so far, so next looks only at packets that arrive
        // after it.
        int mark = budi.received.size();
        phone.soft("Nulis").type("halo kabeh");
        assertEquals("halo kabeh", PrivateChatTest.next(budi, mark, 500).getString(8));
        // A room message carries byte 3 in field 3 and the room name in field 4.
        budi.send(ChatServer.packet(500, 1, (byte) 1, 2, "budi", 3, (byte) 3, 4, "pasar", 8, "halo ayu"));
        PrivateChatTest.awaitLine(phone, "budi: halo ayu");

        phone.soft("Menu").choose("Sopo Musuh Ku");
        awaitMenu(phone, "Sopo Musuh Ku");
        // The member list shows ayu, then budi.
        assertEquals("ayu budi", phone.menu().getText(0) + " " + phone.menu().getText(1));
        // Two presses of "Mbalik" return to the chat screen (6).
        phone.soft("Mbalik").soft("Mbalik").awaitScreen(6);

        phone.soft("Menu").choose("Kujum Asik");
        awaitMenu(phone, "Kujum Asik").choose("budi").awaitScreen(6);
        assertEquals("budi", PrivateChatTest.shown(phone).getUsername());
        mark = budi.received.size();
        phone.soft("Nulis").type("bisik");
        Packet whisper = PrivateChatTest.next(budi, mark, 500);
        assertEquals("bisik", whisper.getString(8));
        // A private message from the room carries byte 1 in field 3, where a room message carries
        // 3.
        assertEquals(1, whisper.getByte(3).intValue());
        tab(phone, "pasar").soft("Menu").choose("Kujum Asik");
        awaitMenu(phone, "Kujum Asik").choose("Lebok'ke Jeneng").type("Citra");
        phone.awaitScreen(6);
        // A typed name becomes a lower-cased user name: "Citra" opens a chat with citra.
        assertEquals("citra", PrivateChatTest.shown(phone).getUsername());

        tab(phone, "pasar").soft("Menu").choose("Dupak Ndase");
        awaitMenu(phone, "Dupak Ndase").choose("budi");
        PrivateChatTest.awaitLine(phone, "pasar: budi was kicked out by ayu.");
        // The kick request (type 706) names the user in field 2.
        assertEquals("budi", server.lastReceived(706).getString(2));

        phone.soft("Menu").choose("Minggat soko perang");
        // Leaving closes the pop-up and shows a conversation other than the room. The leave
        // request (type 704) names the room in field 1.
        phone.await("the room closed", () -> phone.canvas.menuState == 0 && room != PrivateChatTest.shown(phone));
        assertEquals("pasar", server.lastReceived(704).getString(1));
        // After leaving, no open conversation is a room.
        for (int i = 0; phone.canvas.chatPanel.getConversation(i) != null; i++) {
            assertNull(phone.canvas.chatPanel.getConversation(i).roomId);
        }
    }
}
