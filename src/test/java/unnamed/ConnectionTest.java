/*
 * Runs the connection check from the connection-type screen against an in-process server. It
 * checks that a manual host and port are stored along with the mode, and that switching to HTTP
 * stores that mode. Finally it points Manual at a port with nothing listening and expects the
 * error pop-up.
 */
package unnamed;

import chatserver.ChatServer;
import com.projectgoth.Roshan.Main;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 2: the connection test from screen 42, by Manual (TCP) and HTTP, stored; a refused port. */
public class ConnectionTest {
    @Test
    public void manualThenHttpAreTestedAndStoredAndARefusedPortShowsTheError() throws Exception {
        ChatServer server = Phone.server();
        Phone phone = new Phone().start();
        String port = String.valueOf(server.port());

        phone.press("Manual").awaitScreen(13);
        phone.fill("Server", "127.0.0.1").fill("Port", port).press("Nyambung").awaitScreen(43);
        // Option 10 stores the connection mode, and settings 1 and 2 store the host and port.
        assertEquals(Main.tcpMode, ChatCanvas.loadOption(10));
        assertEquals("127.0.0.1", ChatCanvas.loadSetting(1));
        assertEquals(port, ChatCanvas.loadSetting(2));
        // The check sends a type 2 packet that the server records.
        Phone.check("the ping reached the stand-in", server.lastReceived(2) != null);

        phone.press("Mlebu").awaitScreen(15);
        phone.press("Tipe Koneksi").awaitScreen(42);
        phone.press("HTTP").awaitScreen(15);
        assertEquals(Main.httpMode, ChatCanvas.loadOption(10));

        phone.press("Tipe Koneksi").press("Manual").awaitScreen(13);
        // freePort gives a port with no listener, so the connection is refused and the error
        // pop-up (menuState 21) appears.
        phone.fill("Port", String.valueOf(Phone.freePort())).press("Nyambung");
        phone.await("the error dialog", () -> phone.canvas.menuState == 21);
    }
}
