package chatserver;

import unnamed.Packet;

/**
 * Stands in for the MSN, Yahoo! and AIM gateways. There is no outside network: signing in (206)
 * succeeds for a service whose account is stored (907) with a password, and its state changes come
 * back as 207 (1 service, 2 state 1 on / 0 off, 3 text). The only users on a service are the
 * stand-in's own users signed in to it: messages to them arrive on the same protocol, others are
 * accepted and dropped. Services as the client numbers them: 2 MSN, 3 AIM, 4 Yahoo!.
 */
final class ImGateway {
    static final int[] SERVICES = {2, 3, 4};

    // The 905 / 907 field holding the service's user name; the password is the next field.
    static int userField(int service) {
        return service == 2 ? 15 : service == 4 ? 18 : 21;
    }

    // The 402 field holding a contact's name on the service (14 MSN, 16 AIM, 18 Yahoo!); its state is the next.
    static int contactField(int service) {
        return 10 + 2 * service;
    }

    static String name(int service) {
        return service == 2 ? "MSN" : service == 4 ? "Yahoo!" : "AIM";
    }

    // Message protocol (500 field 1): 4 MSN, 5 AIM, 6 Yahoo!.
    static int serviceOf(int protocol) {
        return protocol == 4 ? 2 : protocol == 5 ? 3 : 4;
    }

    static boolean stored(Account a, int service) {
        String user = a.im.get(userField(service));
        return user != null && user.length() > 0;
    }

    // 206: null when the gateway accepts the stored account, else the error (none stored, or no password).
    static String signIn(Account a, int service) {
        if (!stored(a, service)) {
            return "No " + name(service) + " account is stored.";
        }
        return a.im.get(userField(service) + 1).length() == 0 ? name(service) + " refused the sign-in: no password." : null;
    }

    // 203 fields 6 / 7 / 8: 0 none, 1 stored, 2 signed in.
    static byte state(Account a, Session s, int service) {
        return (byte) (s.im.containsKey(service) ? 2 : stored(a, service) ? 1 : 0);
    }

    static Packet statePacket(int service, boolean on) {
        return ChatServer.packet(207, 1, (byte) service, 2, (byte) (on ? 1 : 0), 3, name(service) + (on ? " signed in." : " signed out."));
    }

    // A message to an IM contact: null when accepted, else the error text.
    static String message(Session s, int protocol, String to, boolean delivered) {
        int service = serviceOf(protocol);
        if (!s.im.containsKey(service)) {
            return "Not signed in to " + name(service) + ".";
        }
        if (!delivered) {
            System.out.println(name(service) + " message to " + to + " dropped (no gateway)");
        }
        return null;
    }
}
