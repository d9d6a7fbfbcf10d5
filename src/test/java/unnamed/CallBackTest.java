/*
 * Places a call from the call form against an in-process server. It checks the price request and
 * the refusal when there is no credit, then adds credit and checks that the call is placed. A
 * second test opens the form's help page and returns from it.
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 17: a call back (form 17), priced, confirmed, refused unpaid, placed with credit; its help. */
public class CallBackTest {
    @Test
    public void theCallIsPricedThenRefusedUnpaidAndPlacedWithCredit() throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = Phone.signedIn(server, "ayu");

        phone.soft("Menu").choose("Telpon").awaitScreen(17);
        phone.fill("Nomer Tujuan", "0812").press("Telpon Sakiki").awaitDialog("costs");
        // The call request (type 800) carries the number 08003 in field 1 and the destination in
        // field 2.
        assertEquals("08003", server.lastReceived(800).getString(1));
        assertEquals("0812", server.lastReceived(800).getString(2));
        phone.soft("Terus").awaitDialog("Not enough credit");
        // The last call request the server received carries byte 0 in field 4.
        assertEquals(0, (int) server.lastReceived(800).getByte(4));

        phone.soft("Mbalik").awaitScreen(17);
        // The server adds credit to ayu, so the same call is accepted on the retry.
        server.credit("ayu", 100);
        phone.press("Telpon Sakiki").awaitDialog("costs");
        phone.soft("Terus").awaitDialog("Calling 08003, then 0812.");
        phone.soft("Terus").awaitScreen(10);
    }

    @Test
    public void helpExplainsTheCall() throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = Phone.signedIn(server, "ayu");

        phone.soft("Menu").choose("Telpon").awaitScreen(17);
        phone.press("Tulung?").awaitScreen(18);
        // The help page's text must mention calling both parties.
        Phone.check("the help text", MoneyTest.text(phone.canvas.infoPanel).contains("call you both"));
        phone.soft("Metu").awaitScreen(17);
    }
}
