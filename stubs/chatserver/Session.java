package chatserver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.*;

import unnamed.Packet;

/**
 * Part of the chat server's stand-in: one client, on a TCP socket (packets written at once) or an
 * HTTP session (packets queued until its next POST).
 */
final class Session {
    final DataOutputStream out;
    final List<Packet> queue = new ArrayList<>();
    // The IM services signed in to (206), each with the account name used.
    final Map<Integer, String> im = new HashMap<>();
    String challenge, pendingUser;
    Account account;

    Session(DataOutputStream out) {
        this.out = out;
    }

    synchronized void send(Packet packet) {
        if (out == null) {
            queue.add(packet);
            return;
        }
        try {
            packet.write(out);
            out.flush();
        } catch (IOException e) {
            // the reading side ends the session
        }
    }

    // HTTP: everything queued, taken for the answer.
    synchronized List<Packet> drain() {
        List<Packet> packets = new ArrayList<>(queue);
        queue.clear();
        return packets;
    }
}
