/*
 * Checks that "Minggat" ends the MIDlet. From the contact list it ends only after a type 300
 * packet has reached the server, and from sign-in or the connection choice it ends without sending
 * anything.
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

/** Job 22: "Minggat" logs out and quits; leave on 15 and on 42 quits at once. */
public class LeaveTest {
    @Test
    public void leavingTheListLogsOutFirst() throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = Phone.signedIn(server, "ayu");
        phone.soft("Menu").choose("Minggat");
        phone.await("the MIDlet to end", phone::ended);
        Phone.check("the logout reached the stand-in", server.lastReceived(300) != null);
    }

    @Test
    public void leavingSignInOrTheConnectionChoiceQuitsAtOnce() throws Exception {
        ChatServer server = Phone.server("ayu");
        // The server and sign-in records are stored but enter() is not called, so the MIDlet stays
        // on its sign-in screen.
        Phone phone = new Phone().stored(server, 1).signIn("ayu", "pw-ayu").start();
        phone.soft("Minggat").await("the MIDlet to end", phone::ended);

        // A Phone with no seeds has no stored server.
        phone = new Phone().start();
        phone.soft("Minggat").await("the MIDlet to end", phone::ended);
        // One ChatServer is used for both runs, so its received list must still be empty after
        // them.
        Phone.check("nothing was sent", server.received.isEmpty());
    }
}
