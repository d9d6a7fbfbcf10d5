/*
 * Checks that picking each presence state from the phone's menu sends its code to the server as
 * field 1 of a 600 packet and reaches budi, ayu's contact, as a 404 with the same code in field 2.
 * All four states are chosen in turn on one signed-in phone.
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 12: each state of "Ngrubah Alasan" reaches the stand-in and the other user's list. */
public class PresenceTest {
    @Test
    public void eachStateReachesTheServerAndTheOtherUser() throws Exception {
        ChatServer server = Phone.server("ayu", "budi");
        Peer budi = PrivateChatTest.friends(server, "budi", "ayu")[0];
        Phone phone = Phone.signedIn(server, "ayu");
        String[] states = {"Sok Repot", "Sok Sibuk", "Ngumpet", "Urip"};
        // These codes pair with the states by index. 99 is also the server's OFFLINE value, so
        // "Ngumpet" shows budi the same status as a signed-out user.
        int[] codes = {4, 3, 99, 1};
        for (int i = 0; i < states.length; i++) {
            // This count lets next() skip the 404s from sign-in and from earlier rounds, so each
            // round checks only its own update.
            int mark = budi.received.size();
            phone.soft("Menu").choose("Ngrubah Alasan").choose(states[i]).awaitScreen(10);
            assertEquals(codes[i], server.lastReceived(600).getByte(1).intValue());
            assertEquals(codes[i], PrivateChatTest.next(budi, mark, 404).getByte(2).intValue());
        }
    }
}
