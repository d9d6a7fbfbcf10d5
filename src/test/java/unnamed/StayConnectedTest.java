/*
 * Runs the same checks for mode 1 (TCP) and mode 2 (HTTP polling). A news packet the server pushes
 * shows as a Berita dialog. A 301 shows its text and returns to sign-in (15). After the server
 * stops, the phone shows the loss and sends nothing to a new server on the same port.
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

/** Job 23: what the server sends unasked arrives over TCP and by HTTP polling; a disconnect; a lost connection. */
public class StayConnectedTest {
    private static void newsThenDisconnect(int mode) throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = new Phone().stored(server, mode).signIn("ayu", "pw-ayu").start().enter();
        // Over HTTP the push cannot travel on its own; serve() adds it, through s.drain(), to the
        // answer of the phone's next request.
        server.push("ayu", ChatServer.packet(5, 2, "Kabar anyar"));
        phone.awaitDialog("Kabar anyar");
        Phone.check("the news dialog", phone.menu().title.equals("Berita"));
        phone.soft("Terus").await("the list", () -> phone.canvas.menuState == 0);

        // The server also sends a 301 when the same user signs in somewhere else.
        server.push("ayu", ChatServer.packet(301, 1, "Pedhot"));
        phone.awaitDialog("Pedhot").soft("Mbalik").awaitScreen(15);
    }

    // The stand-in stops while signed in: the loss shows and back leads to 15. A stand-in started
    // again on the same port then gets no keep-alive or poll within the interval.
    private static void lost(int mode, long interval) throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = new Phone().stored(server, mode).signIn("ayu", "pw-ayu").start().enter();
        server.stop();
        phone.awaitDialog("Ujug-ujug diskonek").soft("Mbalik").awaitScreen(15);
        // Binding the same port works only because stop() has closed the old listener.
        ChatServer again = new ChatServer(server.port());
        // The wait is one second longer than the interval passed in (60 s for TCP, 5 s for HTTP
        // polling), so one missed keep-alive or poll would have arrived by now.
        Thread.sleep(interval + 1000);
        Phone.check("no reconnection", again.received.isEmpty());
        again.stop();
    }

    @Test
    public void tcpDeliversPushes() throws Exception {
        newsThenDisconnect(1);
    }

    @Test
    public void httpPollingDeliversPushes() throws Exception {
        newsThenDisconnect(2);
    }

    @Test
    public void aLostTcpConnectionStopsTheKeepAlive() throws Exception {
        lost(1, 60000);
    }

    @Test
    public void aLostHttpConnectionShowsAndStopsThePolling() throws Exception {
        lost(2, 5000);
    }
}
