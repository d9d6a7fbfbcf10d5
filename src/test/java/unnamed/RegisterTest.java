/*
 * Registers a new account from the phone. The first attempt ends at a terms dialog before any 100
 * packet reaches the server, and the second goes through. The phone sends the name in lower case
 * and brings the sign-in form back filled with it.
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 3: registration refused without the terms box, then done, stored, and signed in by typing the name. */
public class RegisterTest {
    @Test
    public void registersOnceTheTermsAreAccepted() throws Exception {
        ChatServer server = Phone.server();
        Phone phone = new Phone().stored(server, 1).start();

        phone.press("TCP").awaitScreen(43);
        phone.press("Pendaftaran").awaitScreen(30);
        phone.fill("Jeneng Mu", "Dewi").fill("Kunci", "pw-citra").fill("Nomer Telpon", "0811");
        phone.press("TC").press("Sampek'ne").awaitDialog("syarat");
        Phone.check("nothing was sent", server.lastReceived(100) == null);

        // A second press of TC flips the box again, after which the same form is accepted.
        phone.soft("Mbalik").press("TC").press("Sampek'ne");
        phone.await("the confirmation", () -> phone.canvas.menuState == 20).soft("Terus").awaitScreen(15);
        assertEquals("dewi", server.lastReceived(100).getString(2));
        assertEquals("dewi", phone.canvas.panel.getValue(1));
        // Typing the name with a capital still signs in. It lands on screen 41 because a newly
        // registered account is created unactivated.
        phone.fill("Jeneng Mu", "Dewi").press("Mlebu").awaitScreen(41);
    }
}
