package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 3: registration refused without the terms box, then done and stored for sign-in. */
public class RegisterTest {
    @Test
    public void registersOnceTheTermsAreAccepted() throws Exception {
        ChatServer server = Phone.server();
        Phone phone = new Phone().stored(server, 1).start();

        phone.press("TCP").awaitScreen(43);
        phone.press("Pendaftaran").awaitScreen(30);
        phone.fill("Jeneng Mu", "citra").fill("Kunci", "pw-citra").fill("Nomer Telpon", "0811");
        phone.press("TC").press("Sampek'ne").awaitDialog("syarat");
        Phone.check("nothing was sent", server.lastReceived(100) == null);

        phone.soft("Mbalik").press("TC").press("Sampek'ne");
        phone.await("the confirmation", () -> phone.canvas.menuState == 20).soft("Terus").awaitScreen(15);
        assertEquals("citra", server.lastReceived(100).getString(2));
        Phone.check("the code went by SMS", server.sms.sent.get(0).startsWith("0811: "));
        assertEquals("citra", phone.canvas.panel.getValue(1));
        phone.press("Mlebu").awaitScreen(41);
    }
}
