/*
 * Tests the other-IM features for ayu. Accounts are stored on the server with type 907 packets.
 * The per-service menu edits, signs in, signs out and removes an account, and screen 15 signs in
 * to every ticked service; service notices are also checked. Sign-in state is read from the static
 * flags of ChatCanvas, and the requests from the 206 and 907 packets the server received. Those
 * statics outlive a MIDlet in this JVM, which is why the first test stores its boxes off.
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 20: the MSN / Yahoo! / AIM service menu, automatic sign-in from the boxes on 15, a service going offline. */
public class OtherImTest {
    /** Stores IM accounts on the stand-in as the client would (907 fields: user, password, ...). */
    private static void storeAccounts(ChatServer server, Object... fields) throws Exception {
        Peer peer = new Peer(server, "ayu", "pw-ayu");
        // A Peer signed in as ayu stores the fields. Waiting for its type 1 reply makes sure they
        // are on the server before the phone starts.
        peer.reply(peer.send(ChatServer.packet(907, fields)), 1);
    }

    private static Phone serviceMenu(Phone phone, String service) {
        // Opens the service's own menu, state 24, from the main menu.
        return phone.soft("Menu").choose("IM liane").choose(service);
    }

    @Test
    public void theServiceMenuEditsSignsInAndOutAndRemoves() throws Exception {
        ChatServer server = Phone.server("ayu");
        // Fields are passed as id and value pairs, and ids 18 and 19 hold this account.
        storeAccounts(server, 18, "yu", 19, "pw-yu");
        // the boxes on 15 stored off (else they start from the other test's flags, kept in statics)
        Phone phone = new Phone().stored(server, 1).signIn("ayu", "pw-ayu").seed("MSN", "0".getBytes())
                .seed("Yahoo!", "0".getBytes()).seed("AIM", "0".getBytes()).start().enter();

        serviceMenu(phone, "Yahoo!").choose("Nambah/Edit IM").awaitScreen(22);
        // The edit form opens with the stored account name as the value of its selected row.
        assertEquals("yu", phone.canvas.panel.getValue(phone.canvas.panel.selectedIndex));
        phone.fill("Kunci", "anyar").press("Simpen").await("the service menu", () -> phone.canvas.menuState == 24);
        // Saving sends the set again, with the new password in field 19.
        assertEquals("anyar", server.lastReceived(907).getString(19));

        phone.choose("Siap Mlebu").awaitScreen(10);
        // Signing in from the menu sends a 206 packet with byte 1 at 4 and turns yahooChatEnabled
        // on; signing out turns it off.
        assertEquals(4, (int) server.lastReceived(206).getByte(1));
        Phone.check("Yahoo! chats are on", ChatCanvas.yahooChatEnabled);
        serviceMenu(phone, "Yahoo!").choose("Siap Metu").awaitDialog("Yahoo! signed out.");
        Phone.check("Yahoo! chats are off", !ChatCanvas.yahooChatEnabled);

        phone.soft("Mbalik");
        serviceMenu(phone, "Yahoo!").choose("Mbuang IM").awaitDialog("Yahoo!");
        // Once the account is removed, entry 4 of the service menu is disabled and field 18 goes
        // out empty.
        phone.soft("Terus").await("the service menu without the account", () -> phone.canvas.menuState == 24 && phone.menu().isDisabled(4));
        assertEquals("", server.lastReceived(907).getString(18));

        // an offline notice for a service already off shows nothing; the notice after it is read
        server.push("ayu", ChatServer.packet(207, 1, (byte) 4, 2, (byte) 0, 3, "Yahoo! signed out."));
        // The first notice is for a service already off, so no dialog opens. Reading the second
        // turns msnChatEnabled on, while menu state 24 stays on top.
        server.push("ayu", ChatServer.packet(207, 1, (byte) 2, 2, (byte) 1, 3, "MSN signed in."));
        phone.await("the next notice", () -> ChatCanvas.msnChatEnabled);
        assertEquals(24, phone.canvas.menuState);
    }

    @Test
    public void signingInSignsInToEachTickedServiceAndSkipsARefusedOne() throws Exception {
        ChatServer server = Phone.server("ayu");
        // Yahoo! has no password stored, so its gateway refuses the sign-in
        storeAccounts(server, 15, "em", 16, "pw-em", 18, "yu", 21, "ai", 22, "pw-ai");
        Phone phone = new Phone().stored(server, 1).signIn("ayu", "pw-ayu").start();

        // The three service boxes are ticked, along with one more option, before "Mlebu". The
        // refused Yahoo! sign-in shows a dialog, and the list follows.
        phone.press("MSN").press("Yahoo!").press("AIM").press("Nampilke Kontak Modyar").press("Mlebu");
        phone.awaitDialog("refused").soft("Mbalik").awaitScreen(10);
        phone.await("AIM signed in", () -> ChatCanvas.aimChatEnabled);
        Phone.check("MSN signed in, Yahoo! not", ChatCanvas.msnChatEnabled && !ChatCanvas.yahooChatEnabled);
        String services = "";
        // Each 206 packet adds "byte 1/byte 3", one entry per ticked service in the order sent;
        // the refused Yahoo! request, with its 4, is among them.
        for (Packet p : server.received.toArray(new Packet[0])) {
            if (p.type == 206) {
                services += p.getByte(1) + "/" + p.getByte(3) + " ";
            }
        }
        assertEquals("2/1 4/1 3/1 ", services);
        // Stored option 5 is expected to read 0 after this sign-in.
        assertEquals(0, ChatCanvas.loadOption(5));
    }
}
