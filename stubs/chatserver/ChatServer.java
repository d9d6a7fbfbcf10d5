package chatserver;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.stream.Collectors;

import unnamed.Packet;
import unnamed.PacketField;

/**
 * Part of the chat server's stand-in: the server, all in memory, on one loopback port for both
 * transports: a connection starting with "P" (a POST) is one HTTP exchange, anything else is the
 * TCP transport.
 */
public class ChatServer {
    static final int PAGE = 5;
    static final byte OFFLINE = 99;
    // Help topics 1 to 6, 16 and 17, at topic % 9.
    static final String[] HELP = {null,
            "Search finds the chat rooms whose name holds the text you enter.",
            "Give the new room a name; you join it at once and others can find it.",
            "Enter the card holder, number, expiry (MMYY) and CVN, then pick an amount.",
            "Enter your number and the number to call; we call you both back.",
            "Pick a user name and password and enter your phone number; the code comes by SMS.",
            "Enter the number printed on your voucher or prepaid card.",
            "Enter the user name to send credit to and the amount; you confirm before it goes.",
            "A transfer moves credit from your balance to another user."};

    public final List<Packet> received = Collections.synchronizedList(new ArrayList<>());
    public final SmsGateway sms = new SmsGateway();
    // News: 702 field 2 with each room list, and a 5 after each sign-in (unset: none).
    public String roomNews;

    private final ServerSocket listener;
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> online = new HashMap<>();
    private final Map<String, Session> tokens = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Room> groupChats = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1;
    // The request being handled: its session, its id and the packets for that session.
    private Session session;
    private short id;
    private List<Packet> replies;

    /** A chat room or a group chat (named by its id): creator and members. */
    static final class Room {
        final String name, creator;
        final Set<String> members = new LinkedHashSet<>();

        Room(String name, String creator) {
            this.name = name;
            this.creator = creator;
        }
    }

    public ChatServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = listener.accept();
                    daemon(() -> serve(socket));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        });
    }

    // Arguments: the port, then news text (optional).
    public static void main(String[] args) throws Exception {
        new ChatServer(Integer.parseInt(args[0])).roomNews = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : null;
        System.out.println("Chat server stand-in listens on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    public void stop() {
        close(listener);
        synchronized (sockets) {
            sockets.forEach(ChatServer::close);
        }
    }

    public int port() {
        return listener.getLocalPort();
    }

    public synchronized void addAccount(String user, String password, String phone, boolean activated) {
        Account a = new Account(user, password, phone, activated);
        a.groups.put(nextId++, "Friends");
        accounts.put(user, a);
    }

    public Packet lastReceived(int type) {
        synchronized (received) {
            return received.stream().filter(p -> p.type == type).reduce((x, y) -> y).orElse(null);
        }
    }

    public synchronized void push(String user, Packet packet) {
        online.get(user).send(packet);
    }

    public synchronized void credit(String user, int cents) {
        accounts.get(user).balance += cents;
    }

    public synchronized void addRoom(String name) {
        rooms.put(name, new Room(name, null));
    }

    // ---- transports

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket socket) {
        sockets.add(socket);
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            in.mark(1);
            if (in.read() != 'P') {
                in.reset();
                Session s = new Session(out);
                try {
                    while (true) {
                        handle(s, Packet.read(in));
                    }
                } finally {
                    signOut(s);
                }
            }
            // HTTP: the headers up to the empty line, then the session token, then byte 1 and a
            // packet, or byte 0 alone (a poll)
            for (int n = 0; n < 4; n = in.readUnsignedByte() == "\r\n".charAt(n % 2) ? n + 1 : 0) {
            }
            String token = in.readUTF();
            Session s;
            synchronized (this) {
                s = tokens.getOrDefault(token, new Session(null));
            }
            List<Packet> answer = in.readByte() == 1 ? handle(s, Packet.read(in)) : new ArrayList<>();
            answer.addAll(s.drain());
            out.writeBytes("HTTP/1.0 200 OK\r\n\r\n");
            out.writeShort(answer.size());
            for (Packet p : answer) {
                p.write(out);
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            sockets.remove(socket);
            close(socket);
        }
    }

    // ---- packet helpers

    // A packet with fields given as number, value pairs (String, Byte or Integer; null is left out).
    public static Packet packet(int type, Object... fields) {
        Packet p = new Packet((short) type);
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                PacketField field = new PacketField((Integer) fields[i], "");
                field.value = fields[i + 1];
                p.addField(field);
            }
        }
        return p;
    }

    // 1 with the text, or 0 with the error when there is one.
    static Packet result(String error, String text) {
        return error == null ? packet(1, 1, text) : packet(0, 2, error);
    }

    private void answer(Packet r) {
        r.id = id;
        replies.add(r);
    }

    private void reply(int type, Object... fields) {
        answer(packet(type, fields));
    }

    // To a signed-in user; the one asking gets it after the replies.
    private void send(String user, Packet p) {
        Session t = online.get(user);
        if (t != null && t == session) {
            replies.add(p);
        } else if (t != null) {
            t.send(p);
        }
    }

    private static String names(Collection<String> names) {
        return names.stream().map(n -> n + ";").collect(Collectors.joining());
    }

    // ---- requests

    // The replies, then what came for the same session meanwhile: written (TCP) or returned (HTTP).
    private synchronized List<Packet> handle(Session s, Packet p) {
        received.add(p);
        session = s;
        id = p.id;
        replies = new ArrayList<>();
        dispatch(s, p);
        session = null;
        if (s.out != null) {
            replies.forEach(s::send);
        }
        return replies;
    }

    private void dispatch(Session s, Packet p) {
        Account a = s.account;
        int type = p.type;
        String one = p.getString(1), two = p.getString(2);
        switch (type) {
            case 2:
                reply(3);
                break;
            case 7:
                reply(6, 1, HELP[p.getInt(1) % 9]);
                break;
            case 100:
                boolean taken = accounts.containsKey(two);
                if (!taken) {
                    addAccount(two, p.getString(3), p.getString(4), false);
                    sendCode(accounts.get(two));
                }
                answer(result(taken ? "The user name " + two + " is taken." : null, "Welcome " + two + ". Your activation code comes by SMS."));
                break;
            case 200:
                // the challenge is also the session's token (HTTP)
                s.pendingUser = p.getString(5);
                s.challenge = Long.toHexString(random.nextLong());
                tokens.put(s.challenge, s);
                reply(201, 1, s.challenge, 2, s.challenge);
                break;
            case 202:
                signIn(s, p.getInt(1));
                break;
            case 204:
                boolean right = one.equals(a.code);
                a.activated |= right;
                answer(result(right ? null : "Wrong activation code.", "Your account is activated."));
                break;
            case 205:
                a.phone = one;
                a.activated = false;
                sendCode(a);
                reply(1);
                break;
            case 206:
                int on = p.getByte(1);
                String refused = ImGateway.signIn(a, on), name = a.im.get(ImGateway.userField(on));
                answer(result(refused, null));
                if (refused == null && s.im.put(on, name) == null) {
                    replies.add(ImGateway.statePacket(on, true));
                    presence(ImGateway.contactField(on), name, (byte) 1);
                }
                break;
            case 302:
                reply(1);
                imOff(s, p.getByte(1));
                break;
            case 300:
                reply(1);
                signOut(s);
                break;
            case 400:
                a.groups.forEach((g, n) -> reply(401, 1, g, 2, n));
                a.contacts.forEach(c -> answer(contactPacket(c)));
                reply(403);
                // the list ends the sign-in: news follows it, as a dialog shown earlier would close
                if (roomNews != null) {
                    replies.add(packet(5, 2, roomNews));
                }
                break;
            case 405:
                String user = p.getString(12);
                String refusal = user == null ? null : user.equals(a.user) ? "You can't add yourself."
                        : a.listed(12, user) != null ? user + " is already a contact."
                        : accounts.containsKey(user) ? null : "No user " + user + ".";
                if (refusal != null) {
                    reply(0, 2, refusal);
                    break;
                }
                Account.Contact added = new Account.Contact(nextId++, a.group(p.getInt(2)));
                a.contacts.add(added);
                answer(fill(added, p));
                if (user != null) {
                    send(user, packet(412, 1, a.user));
                }
                break;
            case 406:
                a.contacts.remove(a.contact(p.getInt(1)));
                reply(1);
                break;
            case 407:
                Account.Contact changed = a.contact(p.getInt(1));
                changed.group = a.group(p.getInt(2));
                answer(fill(changed, p));
                break;
            case 408:
                a.groups.put(nextId, two);
                reply(401, 1, nextId++, 2, two);
                break;
            case 409:
                a.groups.remove(p.getInt(1));
                reply(1);
                break;
            case 410:
                a.groups.put(p.getInt(1), two);
                reply(1);
                break;
            case 411:
                a.contact(p.getInt(1)).group = a.group(p.getInt(2));
                reply(1);
                break;
            case 413:
                accept(a, p);
                break;
            case 414:
                // rejected: the requester's list drops this user
                Account asker = accounts.get(one);
                asker.contacts.remove(asker.listed(12, a.user));
                reply(1);
                break;
            case 415:
                reply(416, 2, names(a.blocked));
                break;
            case 417:
                if (p.getByte(2) == 2) {
                    a.blocked.add(one);
                } else {
                    a.blocked.remove(one);
                }
                reply(1);
                break;
            case 500:
                message(s, a, p);
                break;
            case 600:
                presence(12, a.user, a.presence = p.getByte(1));
                reply(1);
                break;
            case 700:
                listRooms(one, p.getByte(2), p.getString(3));
                break;
            case 703:
            case 705:
                Room joined = type == 705 ? rooms.computeIfAbsent(one, n -> new Room(n, a.user)) : rooms.get(one);
                joined.members.add(a.user);
                reply(1);
                announce(joined, a.user + " has entered.");
                break;
            case 704:
                leave(rooms.get(one), a.user);
                reply(1);
                break;
            case 706:
                Room from = rooms.get(one);
                reply(1);
                announce(from, two + " was kicked out by " + a.user + ".");
                from.members.remove(two);
                break;
            case 707:
            case 754:
                Room room = (type == 707 ? rooms : groupChats).get(one);
                reply(type + 1, 2, names(room.members), 3, room.creator);
                break;
            case 751:
                // 1 the private chat's partner, 2 the person invited
                Room chat = new Room(String.valueOf(nextId++), a.user);
                chat.members.add(a.user);
                groupChats.put(chat.name, chat);
                reply(750, 1, chat.name);
                invite(chat, one, a.user);
                invite(chat, two, a.user);
                break;
            case 752:
                invite(groupChats.get(one), two, a.user);
                reply(1);
                break;
            case 753:
                groupChats.values().removeIf(r -> r.name.equals(one) && r.members.remove(a.user) && r.members.isEmpty());
                reply(1);
                break;
            case 800:
                answer(Billing.callBack(a, one, two, p.getByte(4)));
                break;
            case 900:
                sms.send(one, two + " invites you to chat. Get the client on your phone.");
                reply(1, 1, "Invitation sent to " + one + ".");
                break;
            case 901:
                answer(Billing.balance(a));
                break;
            case 903:
                answer(Billing.recharge());
                break;
            case 904:
                accounts.values().stream().filter(x -> two.equals(x.phone)).forEach(x -> sms.send(two, "User name: " + x.user + ", password: " + x.password));
                reply(1);
                break;
            case 905:
                Packet saved = packet(906);
                a.im.forEach((f, v) -> saved.addField(new PacketField(f, v)));
                answer(saved);
                break;
            case 907:
                // user / password fields per service; an empty user name removes that account
                for (int f = 15; f < 23; f++) {
                    if (p.getString(f) != null) {
                        a.im.put(f, p.getString(f));
                    }
                }
                a.im.values().removeIf(String::isEmpty);
                reply(1);
                for (int service : ImGateway.SERVICES) {
                    if (!ImGateway.stored(a, service)) {
                        imOff(s, service);
                    }
                }
                break;
            case 908:
                boolean known = a.password.equals(one);
                if (known) {
                    a.password = two;
                }
                answer(result(known ? null : "Wrong password.", null));
                break;
            case 909:
                answer(Billing.transfer(a, accounts.get(one), p.getInt(2), p.getByte(3)));
                break;
        }
    }

    private void sendCode(Account a) {
        a.code = String.valueOf(1000 + random.nextInt(9000));
        sms.send(a.phone, "Your activation code is " + a.code);
    }

    private void signIn(Session s, int hash) {
        Account a = accounts.get(s.pendingUser);
        if (a == null || hash != (s.challenge + a.password.toLowerCase()).hashCode()) {
            reply(0, 2, "Wrong user name or password.");
            return;
        }
        s.account = a;
        Session old = online.put(a.user, s);
        if (old != null && old != s) {
            old.send(packet(301, 1, "You signed in somewhere else."));
            signOut(old);
        }
        a.presence = 1;
        reply(203, 1, a.phone, 2, (byte) (a.activated ? 1 : 0), 6, (byte) (ImGateway.stored(a, 2) ? 1 : 0),
                7, (byte) (ImGateway.stored(a, 3) ? 1 : 0), 8, (byte) (ImGateway.stored(a, 4) ? 1 : 0),
                11, Billing.CURRENCY, 12, "Amounts are in " + Billing.CURRENCY + ".");
        presence(12, a.user, a.presence);
    }

    private synchronized void signOut(Session s) {
        Account a = s.account;
        if (a == null) {
            return;
        }
        online.remove(a.user, s);
        s.account = null;
        s.im.forEach((service, name) -> presence(ImGateway.contactField(service), name, OFFLINE));
        s.im.clear();
        rooms.values().forEach(r -> leave(r, a.user));
        groupChats.values().removeIf(r -> r.members.remove(a.user) && r.members.isEmpty());
        presence(12, a.user, OFFLINE);
    }

    // 404 to every signed-in user listing that name in that field (12 user, 14 MSN, 16 AIM,
    // 18 Yahoo!), with their contact id and the status in field 2, 3, 4 or 5 to match.
    private void presence(int field, String name, byte status) {
        for (Session o : online.values()) {
            Account.Contact c = o.account.listed(field, name);
            if (c != null) {
                o.send(packet(404, 1, c.id, ImGateway.serviceOf(field) + 1, status));
            }
        }
    }

    // The session signed in to that service with that name, or null.
    private Session imUser(String name, int service) {
        return online.values().stream().filter(o -> name.equals(o.im.get(service))).findFirst().orElse(null);
    }

    // Off the service: a 207 to the session, and its name there shows offline.
    private void imOff(Session s, int service) {
        String name = s.im.remove(service);
        if (name != null) {
            replies.add(ImGateway.statePacket(service, false));
            presence(ImGateway.contactField(service), name, OFFLINE);
        }
    }

    // 402: the contact's texts, with the user's status (13) and each IM name's (the next field).
    private Packet contactPacket(Account.Contact c) {
        Session s = online.get(c.fields.get(12));
        Packet p = packet(402, 1, c.id, 2, c.group, 13, c.fields.containsKey(12) ? s == null ? OFFLINE : s.account.presence : null);
        c.fields.forEach((f, v) -> {
            p.addField(new PacketField(f, v));
            if (f > 12) {
                p.addField(new PacketField(f + 1, imUser(v, ImGateway.serviceOf(f)) == null ? OFFLINE : (byte) 1));
            }
        });
        return p;
    }

    // The contact takes the texts p gives (Contact.FIELDS); the display name defaults to the first.
    private Packet fill(Account.Contact c, Packet p) {
        for (int f : Account.Contact.FIELDS) {
            String v = p.getString(f);
            if (v != null) {
                c.fields.put(f, v);
                c.fields.putIfAbsent(3, v);
            }
        }
        return contactPacket(c);
    }

    // 413: the requester (1) joins the list in group 3 when "add" (2) is 1, and gets this
    // user's phone number when "share" (4) is 1.
    private void accept(Account a, Packet p) {
        String requester = p.getString(1);
        Account.Contact asked = accounts.get(requester).listed(12, a.user);
        if (asked != null && p.getByte(4) == 1) {
            asked.fields.put(8, a.phone);
            send(requester, contactPacket(asked));
        }
        if (p.getByte(2) != 1) {
            reply(1);
            return;
        }
        Account.Contact c = a.listed(12, requester);
        if (c == null) {
            a.contacts.add(c = new Account.Contact(nextId++, a.group(p.getInt(3))));
        }
        answer(fill(c, packet(0, 12, requester)));
    }

    // 500: 1 protocol (1, 2 SMS, 4 to 6 IM), 2 from, 3 type (1 private, 2 group chat, 3 room),
    // 4 to or room, 8 text.
    private void message(Session s, Account a, Packet p) {
        int protocol = p.getByte(1), service = protocol - 2;
        byte kind = p.getByte(3);
        String to = p.getString(4), text = p.getString(8);
        Room r = (kind == 3 ? rooms : groupChats).get(to);
        if (protocol == 2) {
            sms.send(to, text);
            reply(1);
        } else if (kind == 1) {
            // on an IM protocol: to the user signed in there with that name, from the sender's name there
            boolean im = protocol > 2;
            String from = im ? s.im.get(service) : a.user;
            Session t = im ? imUser(to, service) : online.get(to);
            answer(result(from == null ? "Not signed in to " + ImGateway.name(service) + "." : t == null && !im ? to + " is not signed in." : null, null));
            if (from != null && t != null && !t.account.blocked.contains(a.user)) {
                Account.Contact c = t.account.listed(im ? ImGateway.contactField(service) : 12, from);
                t.send(packet(500, 1, (byte) protocol, 2, from, 3, kind, 4, to, 5, c == null ? null : c.id, 8, text));
            }
        } else if (r == null || !r.members.contains(a.user)) {
            reply(0, 2, "You are not in " + to + ".");
        } else {
            reply(1);
            for (String member : r.members) {
                if (!member.equals(a.user) && !accounts.get(member).blocked.contains(a.user)) {
                    send(member, packet(500, 1, (byte) 1, 2, a.user, 3, kind, 4, to, 8, text));
                }
            }
        }
    }

    // 700: 1 search, 2 page, 3 recent names ";a;b" (at most 5, so one page).
    private void listRooms(String search, Byte page, String recent) {
        List<Room> found = recent != null
                ? Arrays.stream(recent.split(";")).map(rooms::get).filter(Objects::nonNull).collect(Collectors.toList())
                : rooms.values().stream().filter(r -> search == null || r.name.toLowerCase().contains(search.toLowerCase())).collect(Collectors.toList());
        found.stream().skip(page == null ? 0 : (page - 1) * PAGE).limit(PAGE).forEach(r -> reply(701, 1, r.name, 3, 25, 4, r.members.size()));
        reply(702, 1, (byte) Math.max(1, (found.size() + PAGE - 1) / PAGE), 2, roomNews);
    }

    // A 500 of type 3 from the room itself to everyone in it.
    private void announce(Room r, String text) {
        Packet m = packet(500, 1, (byte) 1, 2, r.name, 3, (byte) 3, 4, r.name, 8, text);
        r.members.forEach(member -> send(member, m));
    }

    private void leave(Room r, String user) {
        if (r.members.remove(user)) {
            announce(r, user + " has left.");
        }
    }

    // Into a group chat: a signed-in user gets a 750 with its id and who invited.
    private void invite(Room chat, String user, String by) {
        if (online.containsKey(user) && chat.members.add(user)) {
            send(user, packet(750, 1, chat.name, 2, by));
        }
    }
}
