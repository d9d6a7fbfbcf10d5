/*
 * Carries packets between the client and the chat server over the transport that
 * Main.connectionMode picks. In TCP mode, open connects a stream and starts a reader thread that
 * passes each packet to ServerLink.handleResponses, and exchange only writes. In HTTP mode, each
 * exchange is a separate POST whose reply holds the packets waiting for us, and a null packet is a
 * poll. Both modes report a lost connection through ServerLink.onConnectionLost.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

// The transport to the chat server, TCP or HTTP (README.md describes both).
public final class ConnectionSettings implements Runnable {
    /**
     * Read from the stored settings when the class loads; post builds its URL from these on every
     * request.
     */
    public static String host = ChatCanvas.loadSetting(1);
    public static String port = ChatCanvas.loadSetting(2);
    // from the login challenge; HTTP requests send it back so the server knows us
    public static String serverNotice;

    private ServerLink link;
    private StreamConnection socket;
    private DataInputStream in;
    private DataOutputStream out;
    private boolean open;

    public ConnectionSettings(ServerLink link) {
        this.link = link;
    }

    public void open(String url) throws IOException {
        socket = (StreamConnection) Connector.open(url);
        in = socket.openDataInputStream();
        out = socket.openDataOutputStream();
        // open is set before the reader thread starts, so the thread's check in run counts this
        // connection as live.
        open = true;
        new Thread(this).start();
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        // Clearing open first keeps the reader thread, whose stream fails once closed, from
        // reporting a lost connection.
        open = false;
        try {
            if (socket != null) {
                in.close();
                out.close();
                socket.close();
            }
        } catch (Exception ex) {
        }
        socket = null;
    }

    // a failure while this socket is still the open one means the connection was lost
    public void run() {
        // The stream is taken once at start. After a close and a new open, in refers to the new
        // stream, so a failure in an old thread is ignored.
        DataInputStream stream = in;
        try {
            while (true) {
                link.handleResponses(new Packet[] {Packet.read(stream)});
            }
        } catch (Exception ex) {
            if (open && stream == in) {
                open = false;
                link.onConnectionLost(ex.toString());
            }
        }
    }

    public Packet[] exchange(Packet packet) throws IOException {
        if (Main.connectionMode == Main.tcpMode) {
            // Writes lock this object so packets sent from different threads don't interleave.
            // Replies arrive on the reader thread, hence the null result.
            synchronized (this) {
                packet.write(out);
                out.flush();
            }
            return null;
        }
        try {
            return post(packet);
        } catch (IOException ex) {
            // A failed send goes back to the caller.
            if (packet != null) {
                throw ex;
            }
            // a poll that fails means the connection was lost, as the TCP reader reports it
            link.onConnectionLost(ex.toString());
            return null;
        }
    }

    private Packet[] post(Packet packet) throws IOException {
        HttpConnection http = (HttpConnection) Connector.open("http://" + host + ":" + port + "/");
        DataInputStream reply = null;
        try {
            http.setRequestMethod(HttpConnection.POST);
            DataOutputStream body = http.openDataOutputStream();
            // The body holds serverNotice as UTF text (empty before it is known), then a flag byte
            // of 1 or 0 saying whether a packet follows, then the packet.
            body.writeUTF(serverNotice != null ? serverNotice : "");
            body.writeByte(packet != null ? 1 : 0);
            if (packet != null) {
                packet.write(body);
            }
            body.close();
            if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + http.getResponseCode());
            }
            reply = http.openDataInputStream();
            // The reply holds a short count followed by that many packets; a count of 0 gives an
            // empty array.
            Packet[] packets = new Packet[reply.readShort()];
            for (int i = 0; i < packets.length; i++) {
                packets[i] = Packet.read(reply);
            }
            return packets;
        } finally {
            // Both streams are closed even when the request or the reading fails.
            if (reply != null) {
                reply.close();
            }
            http.close();
        }
    }
}
