/*
 * Drives the phone through activation against an in-process ChatServer for a stored account. The
 * code to enter is learned from the text messages the server records. The test checks that a wrong
 * code is refused, that a new code goes to a newly entered number, and that the right code marks
 * the client as activated.
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

/** Job 5: activation on screen 41: a wrong code, a new code to a phone number, the right code. */
public class ActivationTest {
    /**
     * Takes the most recent sent text and returns everything after its last space; for example, a
     * text ending " 4821" gives "4821".
     */
    private static String lastCode(ChatServer server) {
        String sms = server.sms.sent.get(server.sms.sent.size() - 1);
        return sms.substring(sms.lastIndexOf(' ') + 1);
    }

    @Test
    public void aNewCodeIsSentAndTheRightOneActivates() throws Exception {
        ChatServer server = Phone.server();
        server.addAccount("dewi", "pw-dewi", "0812", false);
        Phone phone = new Phone().stored(server, 1).signIn("dewi", "pw-dewi").start();

        phone.press("Mlebu").awaitScreen(41);
        // A wrong code shows the refusal pop-up, which has menuState 21.
        phone.press("Lebok'ke Kode").type("9999").await("the refusal", () -> phone.canvas.menuState == 21);
        phone.soft("Mbalik").awaitScreen(41);
        phone.press("Kirim Kode").awaitScreen(40);
        phone.fill("Nomer Telpon", "0813").press("Terus").awaitScreen(41);
        // get(0) checks the first text the server sent, so no text was sent before the new number
        // was entered.
        Phone.check("the new code went to the new number", server.sms.sent.get(0).startsWith("0813: "));
        phone.press("Lebok'ke Kode").type(lastCode(server));
        phone.await("the confirmation", () -> phone.canvas.menuState == 20).soft("Terus").awaitScreen(10);
        Phone.check("activated", ChatCanvas.activated);
    }
}
