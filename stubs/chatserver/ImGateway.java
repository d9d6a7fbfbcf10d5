package chatserver;

import unnamed.Packet;

/**
 * Part of the chat server's stand-in: stands in for the MSN, Yahoo! and AIM gateways. There is no
 * outside network: signing in (206) succeeds for a service whose account is stored (907) with a
 * password, and its state changes come back as 207 (1 service, 2 state 1 on / 0 off, 3 text). The
 * only users on a service are the stand-in's own users signed in to it: messages to them arrive on
 * the same protocol, others are accepted and dropped. Services as the client numbers them: 2 MSN,
 * 3 AIM, 4 Yahoo! (message protocols 4, 5, 6).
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

    // The service of a contact field, its inverse; 12, the chat network's own user name, gives 1.
    static int serviceOf(int field) {
        return (field - 10) / 2;
    }

    static String name(int service) {
        return service == 2 ? "MSN" : service == 4 ? "Yahoo!" : "AIM";
    }

    static boolean stored(Account a, int service) {
        return a.im.containsKey(userField(service));
    }

    // 206: null when the gateway accepts the stored account, else the error.
    static String signIn(Account a, int service) {
        return !stored(a, service) ? "No " + name(service) + " account is stored."
                : a.im.containsKey(userField(service) + 1) ? null : name(service) + " refused the sign-in: no password.";
    }

    static Packet statePacket(int service, boolean on) {
        return ChatServer.packet(207, 1, (byte) service, 2, (byte) (on ? 1 : 0), 3, name(service) + (on ? " signed in." : " signed out."));
    }
}
