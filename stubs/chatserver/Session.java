package chatserver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Packet;

/**
 * Part of the chat server's stand-in: one client, a TCP socket or an HTTP session token whose
 * unasked packets queue until its next POST. While a TCP request is being handled, packets for it
 * queue too, so they follow the replies.
 */
final class Session {
    final Socket socket;
    final DataOutputStream out;
    final List<Packet> queue = new ArrayList<Packet>();
    // The IM services signed in to (206), each with the account name used.
    final Map<Integer, String> im = new HashMap<Integer, String>();
    boolean busy;
    String token, challenge, pendingUser;
    Account account;

    Session(Socket socket, DataOutputStream out) {
        this.socket = socket;
        this.out = out;
    }

    synchronized void send(Packet packet) {
        queue.add(packet);
        if (out != null && !busy) {
            flush();
        }
    }

    synchronized void begin() {
        busy = true;
    }

    // TCP: the replies go out, then whatever queued meanwhile.
    synchronized void end(List<Packet> replies) {
        queue.addAll(0, replies);
        busy = false;
        flush();
    }

    // HTTP: everything queued, taken for the answer.
    synchronized List<Packet> drain() {
        List<Packet> packets = new ArrayList<Packet>(queue);
        queue.clear();
        return packets;
    }

    private void flush() {
        try {
            for (Packet p : queue) {
                p.write(out);
            }
            out.flush();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        queue.clear();
    }
}
