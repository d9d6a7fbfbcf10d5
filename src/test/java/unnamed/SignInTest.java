/*
 * Signs in over TCP with a saved wrong password, then an emptied password, then the right one. It
 * also asks for forgotten details by phone number. The server's recorded 200 and 904 packets show
 * what the phone sent.
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 4: sign in over TCP after a wrong and an empty password; forgotten details. */
public class SignInTest {
    @Test
    public void signsInAfterAWrongAndAnEmptyPassword() throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = new Phone().stored(server, 1).signIn("ayu", "salah").start();

        phone.press("Mlebu").awaitDialog("assword");
        phone.soft("Mbalik").awaitScreen(15);
        // An empty password gets its own message, which names the field, rather than the
        // wrong-password dialog.
        phone.fill("Kunci", "").press("Mlebu").awaitDialog("Kunci is required.");
        phone.soft("Mbalik").fill("Kunci", "pw-ayu").enter();
        // The 200 carries the user name in field 5. The server keeps it for the following 202,
        // whose hash of the challenge and the lower-cased password must match.
        assertEquals("ayu", server.lastReceived(200).getString(5));
        assertEquals(3, ContactList.getEntry(0).type);
        assertEquals(0, ContactList.getEntry(1).type);
    }

    @Test
    public void forgottenDetailsGoToThePhone() throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = new Phone().stored(server, 1).signIn("ayu", "salah").start();

        phone.press("Nek lali Kunci").awaitScreen(14);
        phone.fill("Nomer Telpon", "08003").press("Terus").awaitScreen(15);
        // The 904 carries the number in field 2. The server texts the user name and password of
        // every account with that number.
        assertEquals("08003", server.lastReceived(904).getString(2));
    }
}
