/*
 * Fills form 23 with a phone number and a name, sends the invitation, and checks the dialog and
 * the type 900 packet the server receives, then returns to the list.
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 18: invite a friend (form 23) by SMS. */
public class InviteFriendTest {
    @Test
    public void thePhoneAndTheNameReachTheSmsGateway() throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = Phone.signedIn(server, "ayu");

        phone.soft("Menu").choose("Ngajak Konco").awaitScreen(23);
        phone.fill("Nomer Telpon", "0812").fill("Jeneng Mu", "Budi").press("Ngajak Konco");
        phone.awaitDialog("Invitation sent to 0812.");
        // The name was typed as "Budi" but is expected in lower case in field 2.
        assertEquals("budi", server.lastReceived(900).getString(2));
        phone.soft("Terus").awaitScreen(10);
    }
}
