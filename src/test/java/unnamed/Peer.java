/*
 * Acts as a second user of the ChatServer over a plain socket. A daemon thread reads every Packet
 * into received, while the test thread writes requests with send. The constructor signs in with a
 * challenge and a response. reply and await then poll received for the packet matching a type and
 * id. Ids come from one counter per Peer, so the answer to each request can be told apart.
 */
package unnamed;

import chatserver.ChatServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;

/**
 * Test helper: a second user of the stand-in, a plain socket client speaking the TCP transport.
 */
public final class Peer {
    /**
     * The reader thread adds to this list under a lock on it, and await scans it under the same
     * lock.
     */
    public final List<Packet> received = new ArrayList<Packet>();
    private final DataOutputStream out;
    /**
     * The last id given to a sent packet; the first send gets 1.
     */
    private short lastId;

    /** Connects and signs in with the stand-in's challenge. */
    public Peer(ChatServer server, String user, String password) throws Exception {
        Socket socket = new Socket("127.0.0.1", server.port());
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        // The loop ends only when reading throws, which the catch takes as the socket closing;
        // setDaemon below keeps this thread from holding the JVM open.
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    Packet packet = Packet.read(in);
                    synchronized (received) {
                        received.add(packet);
                    }
                }
            } catch (Exception ex) {
                // the socket closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Sign-in takes three steps. A 200 request carries the user name in field 5, and the 201
        // reply holds the challenge in field 1. A 202 packet then carries the hash in field 1 and
        // is answered by 203.
        Packet login = request(200, 5, user);
        String challenge = reply(login, 201).getString(1);
        Packet hash = new Packet((short) 202);
        // The response is the String hashCode of the challenge followed by the lower-cased
        // password, so a password differing only in case signs in the same way.
        hash.addField(new PacketField(1, (challenge + password.toLowerCase()).hashCode()));
        reply(send(hash), 203);
    }

    /** Sends a request with one text field. */
    public Packet request(int type, int field, String value) throws Exception {
        Packet packet = new Packet((short) type);
        packet.addField(new PacketField(field, value));
        return send(packet);
    }

    public synchronized Packet send(Packet packet) throws Exception {
        // Being synchronized keeps the id increment and the write together, so two threads never
        // send the same id or interleave their bytes.
        packet.id = ++lastId;
        packet.write(out);
        out.flush();
        return packet;
    }

    /** The first packet of this type answering the request. */
    public Packet reply(Packet request, int type) {
        // The answer is found by its type and by carrying the same id as the request.
        return await(type, request.id);
    }

    /** The first packet of this type with this id (0: sent unasked). */
    public Packet await(int type, int id) {
        // Polls every 40 ms for up to 15 seconds and returns the earliest match, so a later packet
        // with the same type and id is never returned.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (Packet packet : received) {
                    if (packet.type == type && packet.id == id) {
                        return packet;
                    }
                }
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException ex) {
                break;
            }
        }
        // fail throws, so the null return is never reached.
        fail("peer waited for packet " + type);
        return null;
    }
}
