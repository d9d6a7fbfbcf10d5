package chatserver;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.stream.Collectors;

import unnamed.Packet;
import unnamed.PacketField;

/**
 * Stand-in for the chat server the client talks to, all in memory, on one loopback port
 * for both transports: a connection starting with "POST" or "GET " is one HTTP exchange, anything
 * else is the TCP transport.
 */
public class ChatServer {
    static final int PAGE = 5, ROOM_SIZE = 25;
    static final byte OFFLINE = 99;

    public final List<Packet> received = Collections.synchronizedList(new ArrayList<Packet>());
    public final SmsGateway sms = new SmsGateway();
    // News: 702 field 2 with each room list, and a 5 after each sign-in (unset: none).
    public String roomNews;

    private final Billing billing = new Billing();
    private final ServerSocket listener;
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Session> online = new HashMap<String, Session>();
    private final Map<String, Session> tokens = new HashMap<String, Session>();
    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    private final Map<String, Room> groupChats = new HashMap<String, Room>();
    private final Random random = new Random();
    private int nextId = 1;
    private List<Packet> replies;

    /** A chat room or a group chat (named by its id): creator and members. */
    static final class Room {
        final String name, creator;
        final Set<String> members = new LinkedHashSet<String>();

        Room(String name, String creator) {
            this.name = name;
            this.creator = creator;
        }
    }

    public ChatServer(int port) {
        try {
            listener = new ServerSocket();
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        daemon(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    // Arguments: the port, then news text (optional).
    public static void main(String[] args) throws InterruptedException {
        new ChatServer(Integer.parseInt(args[0])).roomNews = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : null;
        System.out.println("Chat server stand-in listens on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    public void stop() {
        close(listener);
        synchronized (sockets) {
            for (Socket s : sockets) {
                close(s);
            }
        }
    }

    public int port() {
        return listener.getLocalPort();
    }

    public synchronized void addAccount(String user, String password, String phone, boolean activated) {
        Account a = new Account(user, password, phone, activated);
        a.groups.add(new Account.Group(nextId++, "Friends"));
        accounts.put(user, a);
    }

    public Packet lastReceived(int type) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).type == type) {
                    return received.get(i);
                }
            }
        }
        return null;
    }

    public void push(String user, Packet packet) {
        Session s;
        synchronized (this) {
            s = online.get(user);
        }
        if (s == null) {
            throw new IllegalArgumentException(user + " is not signed in");
        }
        packet.id = 0;
        s.send(packet);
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
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            byte[] head = new byte[4];
            in.mark(4);
            new DataInputStream(in).readFully(head);
            in.reset();
            String start = new String(head, "ISO-8859-1");
            if (start.equals("POST") || start.equals("GET ")) {
                serveHttp(in, socket.getOutputStream());
            } else {
                serveTcp(socket, new DataInputStream(in));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            sockets.remove(socket);
            close(socket);
        }
    }

    private void serveTcp(Socket socket, DataInputStream in) throws IOException {
        Session s = new Session(socket, new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
        try {
            while (true) {
                Packet p = Packet.read(in);
                received.add(p);
                s.begin();
                s.end(handle(s, p));
            }
        } finally {
            signOut(s);
        }
    }

    // One POST: body = UTF session token, then byte 1 and a packet, or byte 0 alone (a poll).
    private void serveHttp(InputStream in, OutputStream out) throws IOException {
        int length = 0;
        readLine(in);
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        List<Packet> answer = new ArrayList<Packet>();
        if (length > 0) {
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(body));
            String token = data.readUTF();
            Session s;
            synchronized (this) {
                s = tokens.containsKey(token) ? tokens.get(token) : new Session(null, null);
            }
            if (data.readByte() == 1) {
                Packet p = Packet.read(data);
                received.add(p);
                answer.addAll(handle(s, p));
            }
            answer.addAll(s.drain());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(bytes);
        reply.writeShort(answer.size());
        for (Packet p : answer) {
            p.write(reply);
        }
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + bytes.size() + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        bytes.writeTo(out);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    // ---- packet helpers

    // A packet with fields given as number, value pairs (String, Byte or Integer; null is left out).
    public static Packet packet(int type, Object... fields) {
        Packet p = new Packet((short) type);
        for (int i = 0; i < fields.length; i += 2) {
            int number = (Integer) fields[i];
            Object value = fields[i + 1];
            if (value instanceof String) {
                p.addField(new PacketField(number, (String) value));
            } else if (value instanceof Byte) {
                p.addField(new PacketField(number, ((Byte) value).byteValue()));
            } else if (value != null) {
                p.addField(new PacketField(number, ((Integer) value).intValue()));
            }
        }
        return p;
    }

    private void reply(int type, Object... fields) {
        replies.add(packet(type, fields));
    }

    // 1 with the text, or 0 with the error when there is one.
    private void result(String error, String text) {
        replies.add(error == null ? packet(1, 1, text) : packet(0, 2, error));
    }

    private void result(String error) {
        result(error, null);
    }

    private void send(String user, Packet p) {
        Session s = online.get(user);
        if (s != null) {
            s.send(p);
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static String names(Set<String> names) {
        StringBuilder b = new StringBuilder();
        for (String n : names) {
            b.append(n).append(';');
        }
        return b.toString();
    }

    // ---- requests

    private synchronized List<Packet> handle(Session s, Packet p) {
        replies = new ArrayList<Packet>();
        try {
            dispatch(s, p, s.account);
        } catch (RuntimeException e) {
            replies.clear();
            result("Bad request.");
            System.err.println("request " + p.type + ": " + e);
        }
        for (Packet r : replies) {
            r.id = p.id;
        }
        return replies;
    }

    private void dispatch(Session s, Packet p, Account a) {
        int type = p.type;
        String one = p.getString(1), two = p.getString(2);
        if (a == null && !Arrays.asList(2, 7, 100, 200, 202, 300, 904).contains(type)) {
            result("Not signed in.");
            return;
        }
        switch (type) {
            case 2:
                reply(3);
                break;
            case 7:
                reply(6, 1, help(p.getInt(1)));
                break;
            case 100:
                register(two, p.getString(3), p.getString(4));
                break;
            case 200:
                challenge(s, p.getString(5));
                break;
            case 202:
                signIn(s, p.getInt(1));
                break;
            case 204:
                boolean right = a.code != null && one != null && a.code.equals(one.trim());
                a.activated |= right;
                result(right ? null : "Wrong activation code.", "Your account is activated.");
                break;
            case 205:
                if (!blank(one)) {
                    a.phone = one.trim();
                    a.activated = false;
                    sendCode(a);
                }
                result(blank(one) ? "Enter a phone number." : null);
                break;
            case 206:
                String refused = ImGateway.signIn(a, p.getByte(1));
                result(refused);
                if (refused == null && !s.im.containsKey(p.getByte(1).intValue())) {
                    s.im.put(p.getByte(1).intValue(), a.im.get(ImGateway.userField(p.getByte(1))));
                    s.send(ImGateway.statePacket(p.getByte(1), true));
                    imPresence(a.im.get(ImGateway.userField(p.getByte(1))), p.getByte(1), (byte) 1);
                }
                break;
            case 302:
                result(null);
                String left = s.im.remove(p.getByte(1).intValue());
                if (left != null) {
                    s.send(ImGateway.statePacket(p.getByte(1), false));
                    imPresence(left, p.getByte(1), OFFLINE);
                }
                break;
            case 300:
                result(null);
                signOut(s);
                break;
            case 400:
                for (Account.Group g : a.groups) {
                    reply(401, 1, g.id, 2, g.name);
                }
                for (Account.Contact c : a.contacts) {
                    replies.add(contactPacket(c));
                }
                reply(403);
                // the list ends the sign-in (the client asks for it then only); news follows it, as a
                // dialog shown earlier would close when the list completes
                if (roomNews != null) {
                    s.send(packet(5, 2, roomNews));
                }
                break;
            case 405:
                addContact(a, p);
                break;
            case 406:
                result(a.contacts.remove(a.contact(p.getInt(1))) ? null : "No such contact.");
                break;
            case 407:
                updateContact(a, p);
                break;
            case 408:
                if (blank(two)) {
                    result("Enter a group name.");
                } else {
                    a.groups.add(new Account.Group(nextId, two));
                    reply(401, 1, nextId++, 2, two);
                }
                break;
            case 409:
                removeGroup(a, p.getInt(1));
                break;
            case 410:
                Account.Group renamed = p.getInt(1) == null || blank(two) ? null : a.group(p.getInt(1));
                if (renamed != null) {
                    renamed.name = two;
                }
                result(renamed == null ? "No such group." : null);
                break;
            case 411:
                Account.Contact moved = a.contact(p.getInt(1));
                boolean known = moved != null && p.getInt(2) != null && a.group(p.getInt(2)) != null;
                if (known) {
                    moved.group = p.getInt(2);
                }
                result(known ? null : "No such contact or group.");
                break;
            case 413:
                accept(a, one, p.getByte(2), p.getInt(3), p.getByte(4));
                break;
            case 414:
                // rejected: the requester's list drops this user
                Account asker = one == null ? null : accounts.get(one);
                if (asker != null) {
                    asker.contacts.remove(asker.listed(a.user));
                }
                result(null);
                break;
            case 415:
                reply(416, 2, names(a.blocked));
                break;
            case 417:
                if (p.getByte(2) != null && p.getByte(2) == 2) {
                    a.blocked.add(one);
                } else {
                    a.blocked.remove(one);
                }
                result(null);
                break;
            case 500:
                message(s, a, p);
                break;
            case 600:
                a.presence = p.getByte(1);
                presence(a, a.presence);
                result(null);
                break;
            case 700:
                listRooms(one, p.getByte(2), p.getString(3));
                break;
            case 703:
            case 705:
                join(a, one, type == 705);
                break;
            case 704:
                if (rooms.containsKey(one) && rooms.get(one).members.contains(a.user)) {
                    leave(rooms.get(one), a.user, a.user + " has left.");
                }
                result(null);
                break;
            case 706:
                Room from = rooms.get(one);
                if (from == null || !from.members.contains(a.user)) {
                    result("You are not in that room.");
                } else if (!from.members.contains(two)) {
                    result(two + " is not in the room.");
                } else {
                    result(null);
                    announce(from, two + " was kicked out by " + a.user + ".");
                    from.members.remove(two);
                }
                break;
            case 707:
            case 754:
                Room room = (type == 707 ? rooms : groupChats).get(one);
                if (room == null) {
                    result("No such room.");
                } else {
                    reply(type == 707 ? 708 : 755, 2, names(room.members), 3, room.creator);
                }
                break;
            case 751:
                newGroupChat(a, one, two);
                break;
            case 752:
                Room chat = groupChats.get(one);
                if (chat == null || !chat.members.contains(a.user)) {
                    result("You are not in that group chat.");
                } else if (!online.containsKey(two)) {
                    result(two + " is not signed in.");
                } else {
                    chat.members.add(two);
                    send(two, packet(750, 1, chat.name, 2, a.user));
                    result(null);
                }
                break;
            case 753:
                Room gone = groupChats.get(one);
                if (gone != null && gone.members.remove(a.user) && gone.members.isEmpty()) {
                    groupChats.remove(one);
                }
                result(null);
                break;
            case 800:
                replies.add(billing.callBack(a, one, two, p.getByte(4)));
                break;
            case 900:
                if (!blank(one)) {
                    sms.send(one, (blank(two) ? a.user : two) + " invites you to chat. Get the client on your phone.");
                }
                result(blank(one) ? "Enter a phone number." : null, "Invitation sent to " + one + ".");
                break;
            case 901:
                replies.add(billing.balance(a));
                break;
            case 903:
                replies.add(billing.recharge());
                break;
            case 904:
                lostDetails(two);
                break;
            case 905:
                Packet saved = packet(906);
                for (Map.Entry<Integer, String> e : a.im.entrySet()) {
                    saved.addField(new PacketField(e.getKey(), e.getValue()));
                }
                replies.add(saved);
                break;
            case 907:
                saveImAccounts(s, a, p);
                break;
            case 908:
                boolean changed = a.password.equals(one) && !blank(two);
                if (changed) {
                    a.password = two;
                }
                result(changed ? null : a.password.equals(one) ? "Enter a new password." : "Wrong password.");
                break;
            case 909:
                replies.add(billing.transfer(a, accounts.get(one), p.getInt(2), p.getByte(3)));
                break;
            default:
                result("Unknown request " + type + ".");
        }
    }

    private static String help(Integer topic) {
        switch (topic == null ? 0 : topic) {
            case 1: return "Search finds the chat rooms whose name holds the text you enter.";
            case 2: return "Give the new room a name; you join it at once and others can find it.";
            case 3: return "Enter the card holder, number, expiry (MMYY) and CVN, then pick an amount.";
            case 4: return "Enter your number and the number to call; we call you both back.";
            case 5: return "Pick a user name and password and enter your phone number; the code comes by SMS.";
            case 6: return "Enter the number printed on your voucher or prepaid card.";
            case 16: return "Enter the user name to send credit to and the amount; you confirm before it goes.";
            case 17: return "A transfer moves credit from your balance to another user.";
            default: return "No help on this topic.";
        }
    }

    private void sendCode(Account a) {
        a.code = String.valueOf(1000 + random.nextInt(9000));
        sms.send(a.phone, "Your activation code is " + a.code);
    }

    private void register(String user, String password, String phone) {
        if (blank(user) || blank(password) || blank(phone)) {
            result("Enter a user name, a password and a phone number.");
        } else if (accounts.containsKey(user)) {
            result("The user name " + user + " is taken.");
        } else {
            addAccount(user, password, phone, false);
            sendCode(accounts.get(user));
            result(null, "Welcome " + user + ". Your activation code comes by SMS to " + phone + ".");
        }
    }

    private void challenge(Session s, String user) {
        if (user == null || !accounts.containsKey(user)) {
            result("Unknown user name.");
            return;
        }
        s.pendingUser = user;
        s.challenge = String.valueOf(random.nextInt(1 << 30));
        if (s.token == null) {
            s.token = Long.toHexString(random.nextLong());
            tokens.put(s.token, s);
        }
        reply(201, 1, s.challenge, 2, s.token);
    }

    private void signIn(Session s, Integer hash) {
        Account a = s.pendingUser == null ? null : accounts.get(s.pendingUser);
        if (a == null || hash == null || hash != (s.challenge + a.password.toLowerCase()).hashCode()) {
            result("Wrong user name or password.");
            return;
        }
        Session old = online.get(a.user);
        if (old != null && old != s) {
            old.send(packet(301, 1, "You signed in somewhere else."));
            signOut(old);
        }
        s.account = a;
        s.pendingUser = null;
        online.put(a.user, s);
        a.presence = 1;
        reply(203, 1, a.phone, 2, (byte) (a.activated ? 1 : 0), 6, ImGateway.state(a, s, 2), 7, ImGateway.state(a, s, 3),
                8, ImGateway.state(a, s, 4), 11, Billing.CURRENCY, 12, "Amounts are in " + Billing.CURRENCY + ".");
        presence(a, a.presence);
    }

    private synchronized void signOut(Session s) {
        Account a = s.account;
        if (a == null) {
            return;
        }
        for (Map.Entry<Integer, String> e : s.im.entrySet()) {
            imPresence(e.getValue(), e.getKey(), OFFLINE);
        }
        s.account = null;
        s.im.clear();
        online.remove(a.user, s);
        for (Room r : new ArrayList<Room>(rooms.values())) {
            if (r.members.contains(a.user)) {
                leave(r, a.user, a.user + " has left.");
            }
        }
        for (Room r : new ArrayList<Room>(groupChats.values())) {
            if (r.members.remove(a.user) && r.members.isEmpty()) {
                groupChats.remove(r.name);
            }
        }
        presence(a, OFFLINE);
    }

    // 404 to every signed-in user listing that user, with their own contact id for it.
    private void presence(Account a, byte status) {
        for (Session o : online.values()) {
            Account.Contact c = o.account.listed(a.user);
            if (c != null) {
                o.send(packet(404, 1, c.id, 2, status));
            }
        }
    }

    // 404 to each signed-in user with a contact of that name on that service (field 3 MSN, 4 AIM, 5 Yahoo!).
    private void imPresence(String name, int service, byte status) {
        for (Session o : online.values()) {
            for (Account.Contact c : o.account.contacts) {
                if (name.equals(c.fields.get(ImGateway.contactField(service)))) {
                    o.send(packet(404, 1, c.id, service + 1, status));
                }
            }
        }
    }

    // The session signed in to that service with that name, or null.
    private Session imUser(String name, int service) {
        return online.values().stream().filter(o -> name.equals(o.im.get(service))).findFirst().orElse(null);
    }

    private Packet contactPacket(Account.Contact c) {
        Session s = c.user() == null ? null : online.get(c.user());
        Packet p = packet(402, 1, c.id, 2, c.group, 13, c.user() == null ? null : s != null ? s.account.presence : OFFLINE);
        for (Map.Entry<Integer, String> e : c.fields.entrySet()) {
            p.addField(new PacketField(e.getKey(), e.getValue()));
        }
        for (int service : ImGateway.SERVICES) {
            String name = c.fields.get(ImGateway.contactField(service));
            if (name != null) {
                p.addField(new PacketField(ImGateway.contactField(service) + 1, imUser(name, service) != null ? (byte) 1 : OFFLINE));
            }
        }
        return p;
    }

    // 405: 2 group, 3 display name, 8 phone, 12 user (gets a 412), 14 MSN, 16 AIM, 18 Yahoo!.
    private void addContact(Account a, Packet p) {
        String user = p.getString(12);
        Account.Group g = a.group(p.getInt(2));
        if (g == null || user != null && (!accounts.containsKey(user) || user.equals(a.user) || a.listed(user) != null)) {
            result(g == null ? "No such group." : a.listed(user) != null ? user + " is already a contact." : "No user " + user + ".");
            return;
        }
        Account.Contact c = new Account.Contact(nextId, g.id);
        for (int field : Account.Contact.FIELDS) {
            if (!blank(p.getString(field))) {
                c.fields.put(field, p.getString(field));
            }
        }
        for (int field : new int[] {12, 14, 18, 16, 8}) {
            if (c.fields.containsKey(field)) {
                c.fields.putIfAbsent(3, c.fields.get(field));
            }
        }
        if (c.fields.isEmpty()) {
            result("Nothing to add.");
            return;
        }
        nextId++;
        a.contacts.add(c);
        replies.add(contactPacket(c));
        if (user != null) {
            send(user, packet(412, 1, a.user));
        }
    }

    private void updateContact(Account a, Packet p) {
        Account.Contact c = a.contact(p.getInt(1));
        if (c == null) {
            result("No such contact.");
            return;
        }
        if (p.getInt(2) != null && a.group(p.getInt(2)) != null) {
            c.group = p.getInt(2);
        }
        for (int field : Account.Contact.FIELDS) {
            if (p.getString(field) != null) {
                c.fields.put(field, p.getString(field));
            }
        }
        replies.add(contactPacket(c));
    }

    // 409: the group goes with its contacts; the last group stays.
    private void removeGroup(Account a, Integer id) {
        Account.Group g = id == null ? null : a.group(id);
        if (g != null && a.groups.size() > 1) {
            a.groups.remove(g);
            a.contacts.removeIf(c -> c.group == g.id);
        }
        result(g == null ? "No such group." : a.groups.contains(g) ? "The last group cannot be removed." : null);
    }

    // 413: the requester joins the acceptor's list (in the group given) when "add" is set, and
    // gets the acceptor's phone number when "share" is set.
    private void accept(Account a, String requester, Byte add, Integer group, Byte share) {
        Account.Contact asked = requester == null || !accounts.containsKey(requester) ? null : accounts.get(requester).listed(a.user);
        if (asked != null && share != null && share == 1) {
            asked.fields.put(8, a.phone);
            send(requester, contactPacket(asked));
        }
        if (requester == null || !accounts.containsKey(requester)) {
            result("No user " + requester + ".");
        } else if (add == null || add != 1) {
            result(null);
        } else {
            if (a.listed(requester) == null) {
                Account.Group g = a.group(group) != null ? a.group(group) : a.group(null);
                Account.Contact c = new Account.Contact(nextId++, g.id);
                c.fields.put(3, requester);
                c.fields.put(12, requester);
                a.contacts.add(c);
            }
            replies.add(contactPacket(a.listed(requester)));
        }
    }

    // 500: 1 protocol, 2 from, 3 type (1 private, 2 group chat, 3 room), 4 to or room, 8 text.
    private void message(Session s, Account a, Packet p) {
        int protocol = p.getByte(1);
        byte kind = p.getByte(3) != null ? p.getByte(3) : 1;
        String to = p.getString(4), text = p.getString(8);
        Room r = (kind == 3 ? rooms : groupChats).get(to);
        if (to == null || text == null) {
            result("No recipient or text.");
        } else if (protocol == 2) {
            sms.send(to, text);
            result(null);
        } else if (protocol != 1) {
            // on an IM protocol: to the user signed in with that name, from the sender's name there
            int service = ImGateway.serviceOf(protocol);
            Session t = imUser(to, service);
            String refused = ImGateway.message(s, protocol, to, t != null);
            result(refused);
            if (refused == null && t != null) {
                String from = s.im.get(service);
                Account.Contact c = t.account.contacts.stream()
                        .filter(x -> from.equals(x.fields.get(ImGateway.contactField(service)))).findFirst().orElse(null);
                t.send(packet(500, 1, (byte) protocol, 2, from, 3, kind, 4, to, 5, c == null ? null : c.id, 8, text));
            }
        } else if (kind == 1) {
            Account t = accounts.get(to);
            result(t == null ? "No user " + to + "." : !online.containsKey(to) ? to + " is not signed in." : null);
            if (t != null && !t.blocked.contains(a.user)) {
                Account.Contact c = t.listed(a.user);
                send(to, packet(500, 1, (byte) 1, 2, a.user, 3, kind, 4, to, 5, c == null ? null : c.id, 8, text));
            }
        } else if (r == null || !r.members.contains(a.user)) {
            result("You are not in " + to + ".");
        } else {
            result(null);
            for (String member : r.members) {
                if (!member.equals(a.user) && !accounts.get(member).blocked.contains(a.user)) {
                    send(member, packet(500, 1, (byte) 1, 2, a.user, 3, kind, 4, to, 8, text));
                }
            }
        }
    }

    // 700: 1 search, 2 page, 3 recent names ";a;b".
    private void listRooms(String search, Byte page, String recent) {
        List<Room> matches = rooms.values().stream()
                .filter(r -> search == null || r.name.toLowerCase().contains(search.toLowerCase())).collect(Collectors.toList());
        int pages = Math.max(1, (matches.size() + PAGE - 1) / PAGE);
        int first = Math.max(0, ((page != null ? page : 1) - 1) * PAGE), last = first + PAGE;
        if (recent != null) {
            matches.clear();
            for (String name : recent.split(";")) {
                if (rooms.containsKey(name)) {
                    matches.add(rooms.get(name));
                }
            }
            first = 0;
            last = matches.size();
        }
        for (int i = first; i < Math.min(last, matches.size()); i++) {
            reply(701, 1, matches.get(i).name, 3, ROOM_SIZE, 4, matches.get(i).members.size());
        }
        reply(702, 1, (byte) pages, 2, roomNews);
    }

    // A 500 of type 3 from the room itself to everyone in it.
    private void announce(Room r, String text) {
        Packet m = packet(500, 1, (byte) 1, 2, r.name, 3, (byte) 3, 4, r.name, 8, text);
        for (String member : r.members) {
            send(member, m);
        }
    }

    private void join(Account a, String name, boolean create) {
        Room r = rooms.get(name);
        if (create && (blank(name) || r != null)) {
            result(blank(name) ? "Enter a room name." : "A room called " + name + " exists.");
        } else if (r == null && !create) {
            result("No room called " + name + ".");
        } else if (r != null && !r.members.contains(a.user) && r.members.size() >= ROOM_SIZE) {
            result(name + " is full.");
        } else {
            if (create) {
                r = new Room(name, a.user);
                rooms.put(name, r);
            }
            r.members.add(a.user);
            result(null);
            announce(r, a.user + " has entered.");
        }
    }

    private void leave(Room r, String user, String notice) {
        r.members.remove(user);
        announce(r, notice);
    }

    // 751: 1 the private chat's partner, 2 the person invited.
    private void newGroupChat(Account a, String partner, String invited) {
        Room chat = new Room(String.valueOf(nextId), a.user);
        for (String user : new String[] {a.user, partner, invited}) {
            if (user != null && online.containsKey(user)) {
                chat.members.add(user);
            }
        }
        if (chat.members.size() < 2) {
            result("Nobody to invite is signed in.");
            return;
        }
        nextId++;
        groupChats.put(chat.name, chat);
        reply(750, 1, chat.name);
        for (String guest : chat.members) {
            if (!guest.equals(a.user)) {
                send(guest, packet(750, 1, chat.name, 2, a.user));
            }
        }
    }

    private void lostDetails(String phone) {
        Account a = accounts.values().stream().filter(x -> x.phone != null && x.phone.equals(phone)).findFirst().orElse(null);
        if (a != null) {
            sms.send(phone, "User name: " + a.user + ", password: " + a.password);
        }
        result(a == null ? "No account has that phone number." : null, "Your details were sent by SMS.");
    }

    // 907: user / password fields per service; an empty user name removes that account.
    private void saveImAccounts(Session s, Account a, Packet p) {
        for (int service : ImGateway.SERVICES) {
            int field = ImGateway.userField(service);
            if (p.getString(field) != null && p.getString(field).length() == 0) {
                a.im.remove(field);
                a.im.remove(field + 1);
            } else if (p.getString(field) != null) {
                a.im.put(field, p.getString(field));
                a.im.put(field + 1, p.getString(field + 1) != null ? p.getString(field + 1) : "");
            }
        }
        result(null);
        for (int service : ImGateway.SERVICES) {
            if (!ImGateway.stored(a, service) && s.im.containsKey(service)) {
                s.send(ImGateway.statePacket(service, false));
                imPresence(s.im.remove(service), service, OFFLINE);
            }
        }
    }
}
