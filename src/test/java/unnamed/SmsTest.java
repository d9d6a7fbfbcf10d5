/*
 * Sends an SMS from the menu, text first and number second, and checks that it reaches the
 * server's SMS gateway. An account that is not activated is sent to screen 41 at sign-in, and
 * again when it chooses Kirim SMS.
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 16: an SMS, text then number, through the server; an unactivated account is led to 41. */
public class SmsTest {
    @Test
    public void textThenNumberReachTheSmsGateway() throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = Phone.signedIn(server, "ayu");

        phone.soft("Menu").choose("Kirim SMS").type("halo konco").type("0812");
        // The SMS goes out asynchronously, so the test waits for the gateway's list before
        // returning to the list screen (10).
        phone.await("the SMS", () -> !server.sms.sent.isEmpty()).awaitScreen(10);
        assertEquals("0812: halo konco", server.sms.sent.get(0));
        // Field 2 of the 500 is the sender. For protocol 2, the server passes on only field 4 as
        // the number and field 8 as the text.
        assertEquals("08003", server.lastReceived(500).getString(2));
    }

    @Test
    public void anUnactivatedAccountIsLedToActivation() throws Exception {
        ChatServer server = new ChatServer(Phone.freePort());
        // The false leaves the account unactivated. The server reports this in field 2 of its 203
        // sign-in reply, and the phone answers that with screen 41.
        server.addAccount("ayu", "pw-ayu", "0812", false);
        Phone phone = new Phone().stored(server, 1).signIn("ayu", "pw-ayu").start();

        phone.press("Mlebu").awaitScreen(41);
        phone.press("Eleng'ke kapan-kapan").awaitScreen(10);
        phone.soft("Menu").choose("Kirim SMS").awaitDialog("ngaktifke");
        phone.soft("Terus").awaitScreen(41);
        // reached from the menu, "later" goes back to the list
        phone.press("Eleng'ke kapan-kapan").awaitScreen(10);
        // Neither the dialog nor the activation screen may send the message, so no 500 was
        // recorded.
        Phone.check("no SMS went out", server.lastReceived(500) == null);
    }
}
