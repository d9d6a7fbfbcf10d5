package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 10: contact requests (screen 8) accepted with either box setting, and rejected. */
public class ContactRequestTest {
    // The requester asks for ayu, whose phone then shows screen 8.
    static Peer request(Phone phone, ChatServer server, String user) throws Exception {
        Peer peer = new Peer(server, user, "pw-" + user);
        peer.reply(peer.request(405, 12, "ayu"), 402);
        phone.awaitScreen(8);
        return peer;
    }

    // Whether ayu is in the peer's list, as the stand-in gives it.
    static boolean listsAyu(Peer peer) throws Exception {
        Packet ask = peer.send(new Packet((short) 400));
        peer.reply(ask, 403);
        synchronized (peer.received) {
            return peer.received.stream().anyMatch(p -> p.id == ask.id && "ayu".equals(p.getString(12)));
        }
    }

    @Test
    public void acceptedWithBothBoxesThenWithoutThenRejected() throws Exception {
        ChatServer server = Phone.server("ayu", "budi", "cici", "dedi", "eka", "fani");
        Phone phone = ContactListTest.twoGroups(server);

        Peer dedi = request(phone, server, "dedi");
        phone.press("Golek Nomer").press("Huk-uh").choose("Kerja");
        phone.await("dedi in Kerja", () -> ContactListTest.rows().equals("Friends budi Kerja cici dedi "));
        assertEquals(1, (int) server.lastReceived(413).getInt(4));
        assertEquals("08003", dedi.await(402, 0).getString(8));

        Peer eka = request(phone, server, "eka");
        phone.press("Nambah neng Kontak").press("Huk-uh").choose("Friends").awaitScreen(10);
        assertEquals("Friends budi Kerja cici dedi ", ContactListTest.rows());
        assertEquals(0, (int) server.lastReceived(413).getInt(2));
        Phone.check("eka keeps ayu", listsAyu(eka));

        Peer fani = request(phone, server, "fani");
        phone.press("Tolak").awaitScreen(10);
        assertEquals("fani", server.lastReceived(414).getString(1));
        assertEquals("Friends budi Kerja cici dedi ", ContactListTest.rows());
        Phone.check("fani's list drops ayu", !listsAyu(fani));
    }
}
