package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

/** Job 23: what the server sends unasked arrives over TCP and by HTTP polling; a disconnect. */
public class StayConnectedTest {
    private static void newsThenDisconnect(int mode) throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = new Phone().stored(server, mode).signIn("ayu", "pw-ayu").start().enter();
        server.push("ayu", PrivateChatTest.packet(5, 2, "Kabar anyar"));
        phone.awaitDialog("Kabar anyar");
        Phone.check("the news dialog", phone.menu().title.equals("Berita"));
        phone.soft("Terus").await("the list", () -> phone.canvas.menuState == 0);

        server.push("ayu", PrivateChatTest.packet(301, 1, "Pedhot"));
        phone.awaitDialog("Pedhot").soft("Mbalik").awaitScreen(15);
    }

    @Test
    public void tcpDeliversPushes() throws Exception {
        newsThenDisconnect(1);
    }

    @Test
    public void httpPollingDeliversPushes() throws Exception {
        newsThenDisconnect(2);
    }
}
