/*
 * A background worker carries every request the client makes to the server, one at a time. Public
 * request methods build a Packet of numbered fields and append it to a shared outbox. run takes
 * the head of the outbox, gives it an id, makes sure a connection exists and exchanges it. It then
 * either handles the replies it got back at once or waits on this object's monitor until
 * handleResponses marks the request answered. handleResponses matches each reply to the pending
 * request and updates the screen, contact list, chat panel and static ChatCanvas flags. Login runs
 * as 200, then challenge 201, hash 202, accept 203, contact list 400, and end-of-list 403, which
 * sets online and starts idle polling.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Background thread that queues outgoing packets, exchanges them with the
 * server and dispatches the replies to the user interface.
 */
public final class ServerLink extends Thread {

    /**
     * Created lazily by ensureConnected and reused across requests. It is set back to null after
     * an open failure, a refused login, a 301 reply, a lost connection after login and the type 3
     * reply, so the next exchange builds a new one.
     */
    private ConnectionSettings connection;
    /**
     * Screen whose menu, dialog and state fields handleResponses rewrites for almost every reply
     * type.
     */
    private ChatCanvas screen;
    private ChatPanel chatPanel;
    private Main midlet;
    private ContactList contactList;
    /**
     * FIFO of Packets waiting to be sent. Its own monitor guards it: enqueue notifies while
     * holding it, and run waits on it while idle.
     */
    private Vector outbox;
    /**
     * The request now in flight. handleResponses compares reply ids and types against it. It is
     * null during an HTTP idle poll and after cancelRequest, and every matched handler then does
     * nothing.
     */
    private Packet pending;
    /**
     * Cleared by run before each exchange and set by every handler that consumes the reply to the
     * pending request. After the timed wait in TCP mode, run reads it to decide whether to fake a
     * 301 timeout reply.
     */
    private boolean responded;
    /**
     * Becomes true only when the 403 end-of-contact-list reply arrives. While true, run sends idle
     * polls or keep-alives. A refused login, a 301 reply or a lost connection after login clears
     * it.
     */
    private boolean online;
    /**
     * Set by the 203 login-accepted reply. onConnectionLost tears the connection down only while
     * this is true.
     */
    private boolean loggedIn;
    /**
     * Index 0 holds the sign-in name and index 1 the password, as read from the "SignIn" record
     * store. hasSavedSignIn replaces the whole array, so code that kept a reference to the old
     * array keeps the old values.
     */
    public static String[] credentials = new String[2];


    /**
     * Only stores the collaborators and resets state. No connection is opened and the thread is
     * not started here; the connection is created on the first pass of run.
     */
    public ServerLink(final ChatCanvas screen, final Main midlet, final ContactList contactList, final ChatPanel chatPanel) {
        this.outbox = new Vector();
        this.pending = null;
        this.responded = false;
        this.online = false;
        this.loggedIn = false;
        this.screen = screen;
        this.midlet = midlet;
        this.chatPanel = chatPanel;
        this.contactList = contactList;
    }

    /**
     * Returns false only when opening a socket to an explicit or stored address fails. In HTTP
     * mode, or when the socket is already open, it returns true without opening anything. If both
     * built-in ports fail, it switches Main.connectionMode to HTTP and returns true with a fresh,
     * unopened settings object. run turns a false result into an error reply for the pending
     * request.
     */
    private boolean ensureConnected() {
        if (this.connection == null) {
            this.connection = new ConnectionSettings(this);
        }
        // Example: in TCP mode with a closed socket and screenState 13, the address comes from the
        // static host and port. Otherwise stored setting 1 decides between the built-in gateway
        // and the saved address.
        if (Main.connectionMode == Main.tcpMode && !this.connection.isOpen()) {
            if (ChatCanvas.screenState == 13) {
                try {
                    this.connection.open(new StringBuffer("socket://").append(ConnectionSettings.host).append(":").append(ConnectionSettings.port).toString());
                } catch (Exception ex) {
                    this.connection.close();
                    // Dropping the failed object makes the next ensureConnected build a new one
                    // instead of reusing a closed one.
                    this.connection = null;
                    return false;
                }
            } else if (ChatCanvas.loadSetting(1) == null) {
                // No stored gateway: try the default port first, then the fallback port
                try {
                    this.connection.open("socket://gateway.mig33.com:25");
                    // Host and port are recorded only after the open succeeds. A later type 3
                    // reply then writes these values into settings 1 and 2.
                    ConnectionSettings.host = "gateway.mig33.com";
                    ConnectionSettings.port = "25";
                } catch (Exception ex2) {
                    this.connection.close();
                    // A fresh settings object is used for the second port because the first one
                    // was just closed.
                    this.connection = new ConnectionSettings(this);
                    try {
                        this.connection.open("socket://gateway.mig33.com:9119");
                        ConnectionSettings.host = "gateway.mig33.com";
                        ConnectionSettings.port = "9119";
                    } catch (Exception ex) {
                        this.connection.close();
                        // Every socket attempt failed. The global mode flips to HTTP and stays
                        // that way for later requests, until a refused login, a 301 reply or a
                        // lost connection after login restores it from option 10.
                        Main.connectionMode = Main.httpMode;
                        this.connection = new ConnectionSettings(this);
                    }
                }
            } else {
                try {
                    // Stored settings 1 and 2 hold the host and port saved by the type 3 reply.
                    final StringBuffer sb2 = new StringBuffer("socket://");
                    sb2.append(ChatCanvas.loadSetting(1)).append(":");
                    sb2.append(ChatCanvas.loadSetting(2));
                    this.connection.open(sb2.toString());
                } catch (Exception ex3) {
                    this.connection.close();
                    this.connection = null;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * May be called from any thread. It only appends and wakes run if run is waiting on the
     * outbox, and it never touches the network. Packets go out in the order they were enqueued.
     */
    private void enqueue(final Packet obj) {
        synchronized (this.outbox) {
            this.outbox.addElement(obj);
            this.outbox.notify();
        }
    }

    public static boolean hasSavedSignIn() {
        RecordStore rs = null;
        // The array is replaced before reading, so a failed load cannot leave the previous sign-in
        // in place. After a failure, one or both entries stay null.
        ServerLink.credentials = new String[2];
        try {
            rs = RecordStore.openRecordStore("SignIn", false);
            // Record 1 must hold two writeUTF strings, name then password, as saveSignIn writes
            // them. A missing store, a missing record or truncated data throws and gives false.
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            ServerLink.credentials[0] = dataInputStream.readUTF();
            ServerLink.credentials[1] = dataInputStream.readUTF();
            dataInputStream.close();
        } catch (Exception ex) {
            return false;
        } finally {
            // Runs on both success and failure. rs is still null when openRecordStore itself
            // failed.
            ChatCanvas.closeStore(rs);
        }
        // True only when both strings were read.
        return !(ServerLink.credentials[0] == null || ServerLink.credentials[1] == null);
    }

    /**
     * Deleting the whole store first makes the new record the only one, with id 1, which is the id
     * hasSavedSignIn reads. Every exception is swallowed. A null argument makes writeUTF throw
     * after the delete, so nothing is stored and hasSavedSignIn then returns false.
     */
    private static void saveSignIn(final String s, final String str) {
        RecordStore recordStore = null;
        try {
            // A missing store on the first save throws here and is ignored.
            RecordStore.deleteRecordStore("SignIn");
        } catch (RecordStoreException ex) {
        }
        try {
            recordStore = RecordStore.openRecordStore("SignIn", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(s);
            dataOutputStream.writeUTF(str);
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            recordStore.addRecord(byteArray, 0, byteArray.length);
        } catch (Exception ex2) {
        } finally {
            ChatCanvas.closeStore(recordStore);
        }
    }

    /**
     * Generic request with a caller-chosen type and one string in field 1.
     */
    public final void sendTextRequest(final short n, final String s) {
        final Packet packet = new Packet(n);
        packet.addField(new PacketField((byte) 1, s));
        this.enqueue(packet);
    }

    /**
     * Puts the string in field 2, not field 1. A 904 success sets screenState to 15.
     */
    public final void requestLostDetails(final String s) {
        final Packet packet = new Packet((short)904);
        packet.addField(new PacketField((byte) 2, s));
        this.enqueue(packet);
    }

    /**
     * Field 2 is 2 when b is true and 1 when it is false.
     */
    public final void setBlocked(final String str, final boolean b) {
        final Packet packet = new Packet((short)417);
        packet.addField(new PacketField((byte) 1, str));
        packet.addField(new PacketField((byte) 2, b ? (byte) 2 : (byte) 1));
        this.enqueue(packet);
    }

    /**
     * The arguments are swapped on the wire: s2 goes in field 1 and s in field 2.
     */
    public final void kickFromRoom(final String s, final String s2) {
        final Packet packet = new Packet((short)706);
        packet.addField(new PacketField((byte) 1, s2));
        packet.addField(new PacketField((byte) 2, s));
        this.enqueue(packet);
    }

    /**
     * With a room id this sends type 752 carrying the room. Without one it sends type 751 carrying
     * the partner. A 751 answered by a matching 750 reply opens the chat through
     * chatPanel.openChat. The invitee is always field 2.
     */
    public final void inviteToRoom(final String partner, final String invitee, final String roomId) {
        final Packet packet;
        if (roomId != null) {
            packet = new Packet((short)752);
            packet.addField(new PacketField((byte) 1, roomId));
        } else {
            packet = new Packet((short)751);
            packet.addField(new PacketField((byte) 1, partner));
        }
        packet.addField(new PacketField((byte) 2, invitee));
        this.enqueue(packet);
    }

    public final void login(final String s, final String s2) {
        // Saving and then reloading fills credentials[1] before the 201 challenge arrives;
        // sendPasswordHash reads the password from there.
        ServerLink.saveSignIn(s, s2);
        ServerLink.hasSavedSignIn();
        final Packet packet = new Packet((short)200);
        packet.addField(new PacketField((byte) 1, (short) 1));
        packet.addField(new PacketField((byte) 2, (byte) 1));
        // Client version "major.minor" encoded as major * 100 + minor
        final int version = Integer.parseInt(Main.version.substring(0, Main.version.indexOf("."))) * 100;
        packet.addField(new PacketField((byte) 3, (short) (version + Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length())))));
        packet.addField(new PacketField((byte) 5, s));
        final StringBuffer sb = new StringBuffer("J2MEv");
        sb.append(Main.version).append(" MIDP-1.0");
        packet.addField(new PacketField((byte) 7, sb.toString()));
        String systemProperty = null;
        try {
            // The property read is wrapped so a platform that throws here still gets the fixed
            // fallback string in field 8.
            systemProperty = System.getProperty("microedition.platform");
        } catch (Exception ex) {}
        packet.addField(new PacketField((byte) 8, (systemProperty != null) ? systemProperty : "Ra Mudeng"));
        packet.addField(new PacketField((byte) 9, 1));
        this.enqueue(packet);
    }

    /**
     * n is narrowed to a byte in field 4. A success reply with field 4 equal to 1 stores fields 1
     * and 2 as SMS text and phone number and opens a Confirm dialog.
     */
    public final void requestCallback(final String s, final String s2, final int n) {
        final Packet packet = new Packet((short)800);
        packet.addField(new PacketField((byte) 1, s));
        packet.addField(new PacketField((byte) 2, s2));
        packet.addField(new PacketField((byte) 4, (byte) n));
        this.enqueue(packet);
    }

    /**
     * Echoes only the non-null fields of screen.imRecord, the packet stored by the last 906 reply,
     * under the same field keys. imRecord must already be set. The 907 success handler then reads
     * fields 15, 18 and 21 back from this request.
     */
    public final void sendImSettings() {
        final Packet packet = new Packet((short) 907);
        if (this.screen.imRecord.getString(1) != null) {
            packet.addField(new PacketField((byte) 1, this.screen.imRecord.getString(1)));
        }
        if (this.screen.imRecord.getString(12) != null) {
            packet.addField(new PacketField((byte) 12, this.screen.imRecord.getString(12)));
        }
        if (this.screen.imRecord.getString(15) != null) {
            packet.addField(new PacketField((byte) 15, this.screen.imRecord.getString(15)));
        }
        if (this.screen.imRecord.getString(16) != null) {
            packet.addField(new PacketField((byte) 16, this.screen.imRecord.getString(16)));
        }
        if (this.screen.imRecord.getString(18) != null) {
            packet.addField(new PacketField((byte) 18, this.screen.imRecord.getString(18)));
        }
        if (this.screen.imRecord.getString(19) != null) {
            packet.addField(new PacketField((byte) 19, this.screen.imRecord.getString(19)));
        }
        if (this.screen.imRecord.getString(21) != null) {
            packet.addField(new PacketField((byte) 21, this.screen.imRecord.getString(21)));
        }
        if (this.screen.imRecord.getString(22) != null) {
            packet.addField(new PacketField((byte) 22, this.screen.imRecord.getString(22)));
        }
        this.enqueue(packet);
    }

    /**
     * Fields 2 and 3 are added only for type 206. A 206 success can chain the next service's
     * connect.
     */
    public final void sendStatus(final short n, final int n2, final int n3, final boolean b) {
        final Packet packet = new Packet(n);
        packet.addField(new PacketField((byte) 1, (byte) n2));
        if (n == (short) 206) {
            packet.addField(new PacketField((byte) 2, (byte) n3));
            packet.addField(new PacketField((byte) 3, b ? (byte) 1 : (byte) 0));
        }
        this.enqueue(packet);
    }

    public final void requestRooms(final String s, final int n, final String s2) {
        // Clearing mainMenu makes the 701 room replies start a new menu instead of adding to an
        // old one.
        this.screen.mainMenu = null;
        final Packet packet = new Packet((short)700);
        if (s != null) {
            packet.addField(new PacketField((byte) 1, s));
        }
        // n of -1 and null strings leave the matching field out. A non-null field 3 sends the room
        // replies into screen.recentRooms.
        if (n != -1) {
            packet.addField(new PacketField((byte) 2, (byte) n));
        }
        if (s2 != null) {
            packet.addField(new PacketField((byte) 3, s2));
        }
        this.enqueue(packet);
    }

    /**
     * Field 3 is the int n, and the two flags go in fields 2 and 4 as 1 or 0. A 413 success, or a
     * matching 402 reply, removes the first entry of screen.pendingContacts.
     */
    public final void acceptContact(final String s, final boolean b, final boolean b2, final int n) {
        final Packet packet = new Packet((short)413);
        packet.addField(new PacketField((byte) 1, s));
        packet.addField(new PacketField((byte) 2, b ? (byte) 1 : (byte) 0));
        packet.addField(new PacketField((byte) 3, n));
        packet.addField(new PacketField((byte) 4, b2 ? (byte) 1 : (byte) 0));
        this.enqueue(packet);
    }

    /**
     * Field 1 is fixed at 1. On a 100 success, fields 2 and 3 of this request are saved as the
     * sign-in name and password.
     */
    public final void register(final String s, final String s2, final String s3) {
        final Packet packet = new Packet((short)100);
        packet.addField(new PacketField((byte) 1, (byte) 1));
        packet.addField(new PacketField((byte) 2, s));
        packet.addField(new PacketField((byte) 3, s2));
        packet.addField(new PacketField((byte) 4, s3));
        this.enqueue(packet);
    }

    /**
     * n picks the help topic. The type 6 reply maps topics 1 to 6, 16 and 17 to info screens.
     */
    public final void requestHelp(final int n) {
        final Packet packet = new Packet((short)7);
        packet.addField(new PacketField((byte) 1, n));
        this.enqueue(packet);
    }

    /**
     * Sends a request with no fields; the 203 handler uses it to ask for the contact list with
     * type 400.
     */
    public final void sendRequest(final short n) {
        this.enqueue(new Packet(n));
    }

    /**
     * On a 908 success, field 2 (s2) is saved as the new password beside credentials[0].
     */
    public final void changePassword(final String s, final String s2) {
        final Packet packet = new Packet((short) 908);
        packet.addField(new PacketField((byte) 1, s));
        packet.addField(new PacketField((byte) 2, s2));
        this.enqueue(packet);
    }

    /**
     * Fields 1 and 2 are always sent. Method 3 adds five fields, method 4 only field 8 and method
     * 5 only field 9. For method 3, str and s3 must parse as ints; otherwise the
     * NumberFormatException leaves this method before anything is enqueued.
     */
    public final void recharge(final int n, final String s, final String s2, final String s3, final String str, final String s4, final String s5, final String s6) {
        final Packet packet = new Packet((short)903);
        packet.addField(new PacketField((byte) 1, ServerLink.credentials[0]));
        packet.addField(new PacketField((byte) 2, (byte) n));
        if (n == 3) {
            packet.addField(new PacketField((byte) 4, s));
            // Argument order differs from field order: s is field 4, str field 5, s2 field 6, s4
            // field 7 and s3 field 10.
            packet.addField(new PacketField((byte) 5, Integer.parseInt(str)));
            packet.addField(new PacketField((byte) 6, s2));
            packet.addField(new PacketField((byte) 7, s4));
            packet.addField(new PacketField((byte) 10, Integer.parseInt(s3)));
        } else if (n == 4) {
            packet.addField(new PacketField((byte) 8, s5));
        } else if (n == 5) {
            packet.addField(new PacketField((byte) 9, s6));
        }
        this.enqueue(packet);
    }

    /**
     * Answers the login challenge with String.hashCode of the challenge followed by the
     * lower-cased password. Example: challenge "ab" and password "Cd" hash the string "abcd". Only
     * the password is lower-cased.
     */
    private void sendPasswordHash(final String password, final String challenge) {
        final Packet packet = new Packet((short)202);
        packet.addField(new PacketField((byte) 1, (challenge + password.toLowerCase()).hashCode()));
        this.enqueue(packet);
    }

    public final void inviteFriend(final String s, final String s2) {
        final Packet packet = new Packet((short)900);
        packet.addField(new PacketField((byte) 1, s));
        packet.addField(new PacketField((byte) 2, s2));
        this.enqueue(packet);
    }

    /**
     * Field 3 set to 1 makes the success reply open a Confirm dialog. Any other value shows the
     * result with inputMode 26. A refused 909 resets inputMode to 0.
     */
    public final void transferCredit(final String s, final int n, final int n2) {
        final Packet packet = new Packet((short)909);
        packet.addField(new PacketField((byte) 1, s));
        packet.addField(new PacketField((byte) 2, n));
        packet.addField(new PacketField((byte) 3, (byte) n2));
        this.enqueue(packet);
    }

    /**
     * Field 1 holds the message kind. Kind 2 sends ChatCanvas.ownNumber as the sender and every
     * other kind sends the sign-in name. Field 5 is sent only when n2 is not -1. The type 0
     * handler reads fields 1, 3, 4 and 5 back to put a failed message into the right chat.
     */
    public final void sendMessage(final short n, final String s, final int n2, final String s2) {
        final Packet packet = new Packet((short)500);
        packet.addField(new PacketField((byte) 1, (byte) n));
        packet.addField(new PacketField((byte) 2, (n == 2) ? ChatCanvas.ownNumber : ServerLink.credentials[0]));
        packet.addField(new PacketField((byte) 3, (byte) 1));
        packet.addField(new PacketField((byte) 4, s));
        if (n2 != -1) {
            packet.addField(new PacketField((byte) 5, n2));
        }
        packet.addField(new PacketField((byte) 6, (short) 1));
        packet.addField(new PacketField((byte) 8, s2));
        this.enqueue(packet);
    }

    /**
     * Same layout as sendMessage, but field 3 carries n2 and there is never a field 5. When field
     * 3 is above 1, the error handler passes field 4 (s) as the last argument to addChatMessage.
     */
    public final void sendRoomMessage(final short n, final String s, final String s2, final int n2) {
        final Packet packet = new Packet((short)500);
        packet.addField(new PacketField((byte) 1, (byte) n));
        packet.addField(new PacketField((byte) 2, ServerLink.credentials[0]));
        packet.addField(new PacketField((byte) 3, (byte) n2));
        packet.addField(new PacketField((byte) 4, s));
        packet.addField(new PacketField((byte) 6, (short) 1));
        packet.addField(new PacketField((byte) 8, s2));
        this.enqueue(packet);
    }

    /**
     * Generic request with a caller-chosen type and one int in field 1.
     */
    public final void sendIdRequest(final short n, final int n2) {
        final Packet packet = new Packet(n);
        packet.addField(new PacketField((byte) 1, n2));
        this.enqueue(packet);
    }

    /**
     * The reply is a 401 group entry matched to this 408, which inserts the group and closes the
     * dialog.
     */
    public final void addGroup(final String s) {
        final Packet packet = new Packet((short)408);
        packet.addField(new PacketField((byte) 2, s));
        this.enqueue(packet);
    }

    /**
     * A 410 success passes field 2, the new name, to contactList.showInfo.
     */
    public final void renameGroup(final String s, final int n) {
        final Packet packet = new Packet((short) 410);
        packet.addField(new PacketField((byte) 1, n));
        packet.addField(new PacketField((byte) 2, s));
        this.enqueue(packet);
    }

    public final void setPresence(final int n) {
        final Packet packet = new Packet((short)600);
        packet.addField(new PacketField((byte) 1, (byte) n));
        this.enqueue(packet);
    }

    /**
     * The 411 success handler reads field 1 as the contact id and field 2 as the target group.
     */
    public final void moveContact(final int n, final int n2) {
        final Packet packet = new Packet((short)411);
        packet.addField(new PacketField((byte) 1, n));
        packet.addField(new PacketField((byte) 2, n2));
        this.enqueue(packet);
    }

    /**
     * Field 1 is fixed at 2. The 416 reply builds the blocked-names menu.
     */
    public final void requestBlockList() {
        final Packet packet = new Packet((short)415);
        packet.addField(new PacketField((byte) 1, (byte) 2));
        this.enqueue(packet);
    }

    /**
     * Parameter order differs from field order: aimName goes to field 16 and msnName to field 14.
     * Field 24 is sent only with a username. A groupId of -1 and null strings leave their field
     * out.
     */
    public final void addContact(final String displayName, final String phone, final String username, final String aimName, final String msnName, final String yahooId, final int groupId, final boolean lookupNumber) {
        final Packet packet = new Packet((short)405);
        if (groupId != -1) {
            packet.addField(new PacketField((byte) 2, groupId));
        }
        if (displayName != null) {
            packet.addField(new PacketField((byte) 3, displayName));
        }
        if (username != null) {
            packet.addField(new PacketField((byte) 12, username));
            packet.addField(new PacketField((byte) 24, lookupNumber ? (byte) 1 : (byte) 0));
        }
        if (msnName != null) {
            packet.addField(new PacketField((byte) 14, msnName));
        }
        if (aimName != null) {
            packet.addField(new PacketField((byte) 16, aimName));
        }
        if (yahooId != null) {
            packet.addField(new PacketField((byte) 18, yahooId));
        }
        if (phone != null) {
            packet.addField(new PacketField((byte) 8, phone));
        }
        this.enqueue(packet);
    }

    /**
     * The parameter order differs from addContact (msnName, yahooId, aimName). Field 1, the
     * contact id, and field 2, the group, are always sent, so a groupId of -1 goes out as -1. The
     * matching 402 reply replaces screen.selectedContact.
     */
    public final void updateContact(final String displayName, final String phone, final String username, final String msnName, final String yahooId, final String aimName, final int contactId, final int groupId) {
        final Packet packet = new Packet((short)407);
        packet.addField(new PacketField((byte) 1, contactId));
        if (displayName != null) {
            packet.addField(new PacketField((byte) 3, displayName));
        }
        if (phone != null) {
            packet.addField(new PacketField((byte) 8, phone));
        }
        if (username != null) {
            packet.addField(new PacketField((byte) 12, username));
        }
        if (msnName != null) {
            packet.addField(new PacketField((byte) 14, msnName));
        }
        if (aimName != null) {
            packet.addField(new PacketField((byte) 16, aimName));
        }
        if (yahooId != null) {
            packet.addField(new PacketField((byte) 18, yahooId));
        }
        packet.addField(new PacketField((byte) 2, groupId));
        this.enqueue(packet);
    }

    /**
     * Marks the pending request answered and wakes run from its timed wait on this monitor, so no
     * 301 timeout is faked. Clearing pending makes every matched handler ignore late replies.
     * Reply types that don't check the request are still processed.
     */
    public final synchronized void cancelRequest() {
        this.responded = true;
        this.notify();
        this.pending = null;
    }

    /**
     * Synchronized on the same monitor run holds during an exchange, so replies delivered from
     * outside run are handled only while run is inside wait. A notify from here then ends that
     * wait. All replies in the batch are checked against the one request read at the start.
     */
    public final synchronized void handleResponses(final Packet[] array) throws Exception {
        final Packet request = this.pending;
        // While a type 300 request is pending, any batch, even null, quits the midlet before
        // anything else is handled.
        if (request != null && request.type == 300) {
            this.midlet.quit();
            return;
        }
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                switch (array[i].type) {
                    case 0: {
                        // Error reply to the pending request
                        if (request != null) {
                            this.screen.promptDialog.stopProgress();
                            if (request.type == 903 || request.type == 909) {
                                ChatCanvas.inputMode = 0; // a refused payment asks for its Confirm again
                            }
                            switch (request.type) {
                                case 200: {
                                    // A refused login closes the socket and restores the
                                    // connection mode saved in option 10, so a fallback to HTTP
                                    // made during this attempt is undone.
                                    this.online = false;
                                    if (this.connection != null) {
                                        this.connection.close();
                                        this.connection = null;
                                        Main.connectionMode = ChatCanvas.loadOption(10);
                                    }
                                    this.screen.showMessage(array[i].getString(2), ChatCanvas.inputMode, "Bubrah", this.screen.promptDialog.returnState, ChatCanvas.screenState, 21);
                                    this.loggedIn = false;
                                    break;
                                }
                                case 300: {
                                    this.midlet.quit();
                                    break;
                                }
                                case 500: {
                                    // Kinds 1, 4, 5 and 6 put the failed text back into a chat.
                                    // Kind 2 only shows the error text. Any other kind is ignored.
                                    switch (request.getByte(1).byteValue()) {
                                        case 1:
                                        case 4:
                                        case 5:
                                        case 6: {
                                            // Priority: a request with field 5 goes to the chat
                                            // with that id. Otherwise field 3 above 1 goes to the
                                            // group form keyed by field 4. Otherwise the plain
                                            // form is used.
                                            if (request.getInt(5) != null) {
                                                this.chatPanel.addChatMessage(2, request.getInt(5).intValue(), array[i].getString(2), request.getByte(1).byteValue(), request.getString(4).toString(), "Bubrah", 1, null);
                                                break;
                                            }
                                            if (request.getByte(3) != null && request.getByte(3).byteValue() > 1) {
                                                this.chatPanel.addChatMessage(2, -1, array[i].getString(2), request.getByte(1).byteValue(), null, "Bubrah", request.getByte(3).byteValue(), request.getString(4));
                                                break;
                                            }
                                            this.chatPanel.addChatMessage(2, -1, array[i].getString(2), request.getByte(1).byteValue(), request.getString(4).toString(), "Bubrah", 1, null);
                                            break;
                                        }
                                        case 2: {
                                            this.screen.showMessage(array[i].getString(2), ChatCanvas.inputMode, "Bubrah", this.screen.promptDialog.returnState, ChatCanvas.screenState, 21);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                default: {
                                    this.screen.showMessage(array[i].getString(2), ChatCanvas.inputMode, "Bubrah", this.screen.promptDialog.returnState, ChatCanvas.screenState, 21);
                                    break;
                                }
                            }
                            // Setting responded stops run from faking a 301 timeout once its wait
                            // ends.
                            this.responded = true;
                            this.notify();
                        }
                        break;
                    }
                    case 1: {
                        // Success reply to the pending request
                        if (request != null && (array[i].id == request.id || array[i].id <= 0)) {
                            this.screen.promptDialog.stopProgress();
                            switch (request.type) {
                                case 100: {
                                    // The name and password from the registration request become
                                    // the stored sign-in.
                                    ServerLink.saveSignIn(request.getString(2), request.getString(3));
                                    ServerLink.hasSavedSignIn();
                                    this.screen.showMessage(array[i].getString(1), 12, "Rampung", 0, 15, 20);
                                    break;
                                }
                                case 204: {
                                    ChatCanvas.activated = true;
                                    this.screen.showMessage(array[i].getString(1), 18, "Rampung", 0, 10, 20);
                                    break;
                                }
                                case 205: {
                                    this.screen.menuState = 0;
                                    ChatCanvas.screenState = 41;
                                    // The number from field 1 of the request becomes
                                    // ChatCanvas.ownNumber.
                                    ChatCanvas.ownNumber = request.getString(1);
                                    break;
                                }
                                case 206: {
                                    // At connectStage 1 each success starts the next service: 85
                                    // enables msnChatEnabled and connects 86, 86 enables yahoo and
                                    // connects 87, and 87 enables aim and moves to 88. One 206
                                    // success therefore chains through all three.
                                    if (this.screen.connectStage == 1) {
                                        if (this.screen.serviceId == 85) {
                                            ChatCanvas.msnChatEnabled = true;
                                            this.screen.serviceId = 86;
                                            this.screen.connect();
                                            break;
                                        }
                                        if (this.screen.serviceId == 86) {
                                            ChatCanvas.yahooChatEnabled = true;
                                            this.screen.serviceId = 87;
                                            this.screen.connect();
                                            break;
                                        }
                                        if (this.screen.serviceId == 87) {
                                            ChatCanvas.aimChatEnabled = true;
                                            this.screen.serviceId = 88;
                                            this.screen.connect();
                                        }
                                        break;
                                    }
                                    // At any other stage only the current service is enabled and
                                    // the menus are reset.
                                    ChatCanvas.screenState = 10;
                                    this.screen.menuState = 0;
                                    if (this.screen.serviceId == 85) {
                                        ChatCanvas.msnChatEnabled = true;
                                        break;
                                    }
                                    if (this.screen.serviceId == 86) {
                                        ChatCanvas.yahooChatEnabled = true;
                                        break;
                                    }
                                    if (this.screen.serviceId == 87) {
                                        ChatCanvas.aimChatEnabled = true;
                                    }
                                    break;
                                }
                                case 302: {
                                    ChatCanvas.screenState = 10;
                                    this.screen.menuState = 24;
                                    this.screen.showImMenu();
                                    break;
                                }
                                case 405: {
                                    this.screen.menuState = 0;
                                    ChatCanvas.screenState = 10;
                                    break;
                                }
                                case 406:
                                case 409:
                                case 410:
                                case 413:
                                case 414: {
                                    // All five types share the final setRoom(-1) and menuState
                                    // reset. 413 and 414 consume the oldest queued contact request
                                    // added by a 412 reply.
                                    if (request.type == 406) {
                                        this.contactList.removeContact(this.screen.selectedContact);
                                    } else if (request.type == 409) {
                                        this.contactList.removeContact(this.screen.selectedGroup);
                                    } else if (request.type == 410) {
                                        this.contactList.showInfo(request.getString(2));
                                    } else if (request.type == 413 || request.type == 414) {
                                        synchronized (this.screen.pendingContacts) {
                                            this.screen.pendingContacts.removeElementAt(0);
                                        }
                                    }
                                    this.chatPanel.setRoom(-1);
                                    this.screen.menuState = 0;
                                    break;
                                }
                                case 411: {
                                    // Field 2 is the target group and field 1 the contact id of
                                    // the move request.
                                    final int groupId = request.getInt(2);
                                    final int contactId = request.getInt(1);
                                    final Contact chatContact = this.screen.selectedContact;
                                    // If the selected contact was removed, field 54 (the same
                                    // field the 402 handler fills from the group id) is set to the
                                    // new group and the contact is inserted again. Otherwise the
                                    // entry with the request's contact id is only selected.
                                    if (this.contactList.removeContact(this.screen.selectedContact)) {
                                        chatContact.setField(54, String.valueOf(groupId));
                                        this.contactList.updateContact(chatContact, true, false);
                                    } else {
                                        this.contactList.selectIndex(this.contactList.findIndex(contactId));
                                    }
                                    this.screen.menuState = 0;
                                    break;
                                }
                                case 417:
                                case 703:
                                case 705:
                                case 706:
                                case 752: {
                                    this.screen.menuState = 0;
                                    // Only 703 and 705 go further. They add field 1 of the request
                                    // to the recent names and move to screenState 10 unless the
                                    // screen is at 10 or 6.
                                    if (request.type != 703 && request.type != 705) {
                                        break;
                                    }
                                    if (ChatCanvas.screenState != 10 && ChatCanvas.screenState != 6) {
                                        ChatCanvas.screenState = 10;
                                    }
                                    ChatCanvas.addRecentName(request.getString(1));
                                    break;
                                }
                                case 500: {
                                    if (request.getByte(1).byteValue() == 2) {
                                        this.screen.menuState = 0;
                                    }
                                    break;
                                }
                                case 600: {
                                    ChatCanvas.screenState = 10;
                                    this.screen.menuState = this.screen.promptDialog.returnState;
                                    break;
                                }
                                case 704:
                                case 753: {
                                    this.screen.menuState = 0;
                                    this.chatPanel.closeCurrent();
                                    break;
                                }
                                case 800: {
                                    // Field 4 equal to 1 keeps the SMS text and number from the
                                    // request for the Confirm dialog with inputMode 29. Any other
                                    // value only shows the reply text.
                                    if (request.getByte(4).byteValue() == 1) {
                                        ChatCanvas.smsText = request.getString(1);
                                        ChatCanvas.phoneNumber = request.getString(2);
                                        ChatCanvas.inputMode = 29;
                                        this.screen.questionDialog = new MenuScreen(this.screen, 22, "Confirm", 0);
                                        this.screen.questionDialog.setMessage(array[i].getString(1));
                                        this.screen.menuState = 22;
                                        break;
                                    }
                                    this.screen.showMessage(array[i].getString(1), 16, "Rampung", 0, 10, 20);
                                    break;
                                }
                                case 900: {
                                    this.screen.showMessage(array[i].getString(1), 16, "Rampung", 0, 10, 20);
                                    break;
                                }
                                case 903: {
                                    this.screen.showMessage(array[i].getString(1), 44, "Rampung", 0, 10, 20);
                                    break;
                                }
                                case 904: {
                                    this.screen.menuState = 0;
                                    ChatCanvas.screenState = 15;
                                    break;
                                }
                                case 907: {
                                    // At connectStage 0, the services whose fields 15, 18 or 21
                                    // were sent are marked saved and selectService(3) runs. At
                                    // stage 3 the current service's saved flag is cleared. At
                                    // every other stage the flags are set from the request and the
                                    // IM menu opens at screenState 10.
                                    if (this.screen.connectStage == 0) {
                                        if (request.getString(15) != null) {
                                            ChatCanvas.msnSaved = true;
                                        }
                                        if (request.getString(18) != null) {
                                            ChatCanvas.yahooSaved = true;
                                        }
                                        if (request.getString(21) != null) {
                                            ChatCanvas.aimSaved = true;
                                        }
                                        this.screen.selectService(3);
                                        break;
                                    }
                                    if (this.screen.connectStage == 3) {
                                        if (this.screen.serviceId == 85) {
                                            ChatCanvas.msnSaved = false;
                                        }
                                        if (this.screen.serviceId == 86) {
                                            ChatCanvas.yahooSaved = false;
                                        }
                                        if (this.screen.serviceId == 87) {
                                            ChatCanvas.aimSaved = false;
                                        }
                                        this.screen.connectStage = 4;
                                        this.screen.showImMenu();
                                        break;
                                    }
                                    if (request.getString(15) != null) {
                                        ChatCanvas.msnSaved = true;
                                    }
                                    if (request.getString(18) != null) {
                                        ChatCanvas.yahooSaved = true;
                                    }
                                    if (request.getString(21) != null) {
                                        ChatCanvas.aimSaved = true;
                                    }
                                    this.screen.connectStage = 4;
                                    ChatCanvas.screenState = 10;
                                    this.screen.showImMenu();
                                    break;
                                }
                                case 908: {
                                    this.screen.showMessage("Kuncimu wes di ganti Mbul, awas di colong a.a.", 34, "Rampung", 26, 10, 20);
                                    // The new password from field 2 of the request is stored
                                    // beside the current name and reloaded into credentials.
                                    ServerLink.saveSignIn(ServerLink.credentials[0], request.getString(2));
                                    ServerLink.hasSavedSignIn();
                                    break;
                                }
                                case 909: {
                                    // Field 3 equal to 1 is the first step and asks for
                                    // confirmation. Any other value is the completed transfer and
                                    // shows the result.
                                    if (request.getByte(3).byteValue() == 1) {
                                        this.screen.questionDialog = new MenuScreen(this.screen, 22, "Confirm", 0);
                                        this.screen.questionDialog.setMessage(array[i].getString(1));
                                        this.screen.menuState = 22;
                                        break;
                                    }
                                    ChatCanvas.inputMode = 26;
                                    this.screen.showMessage(array[i].getString(1), 26, "Rampung", 0, 10, 20);
                                    break;
                                }
                                default:
                                    break;
                            }
                            this.responded = true;
                            this.notify();
                        }
                        break;
                    }
                    case 3: {
                        // Only at screenState 42 or 13 are the connection mode, host and port
                        // saved and the socket closed. The next screenState is 15 when
                        // ChatCanvas.connectionTypeChosen is set, otherwise 43.
                        if (request != null && (array[i].id == request.id || array[i].id <= 0)) {
                            if (ChatCanvas.screenState == 42 || ChatCanvas.screenState == 13) {
                                this.screen.promptDialog.stopProgress();
                                this.screen.menuState = 0;
                                ChatCanvas.storeOption(10, Main.connectionMode);
                                ChatCanvas.saveTextSetting(1, ConnectionSettings.host);
                                ChatCanvas.saveTextSetting(2, ConnectionSettings.port);
                                ChatCanvas.screenState = (ChatCanvas.connectionTypeChosen ? 15 : 43);
                                this.connection.close();
                                this.connection = null;
                            }
                            this.responded = true;
                            this.notify();
                        }
                        break;
                    }
                    case 5: {
                        // Needs no pending request. Field 2 is kept in ChatCanvas.pendingNews for
                        // the screen to show.
                        ChatCanvas.pendingNews = array[i].getString(2);
                        break;
                    }
                    case 6: {
                        // Help text for the requested topic
                        if (request != null && (array[i].id == request.id || array[i].id <= 0)) {
                            this.screen.promptDialog.stopProgress();
                            // Example: topic 16 opens the info form with state 37. An unknown
                            // topic leaves the block without changing screenState, but menuState
                            // is still reset and the request marked answered.
                            helpTopic: {
                                final int state;
                                if (request.getInt(1) == 1) {
                                    this.screen.infoPanel = new FormScreen(this.screen, "Golek Medan perang", 35, array[i].getString(1));
                                    state = 35;
                                } else if (request.getInt(1) == 2) {
                                    this.screen.infoPanel = new FormScreen(this.screen, "Piye Gawe Kamar?", 12, array[i].getString(1));
                                    state = 12;
                                } else if (request.getInt(1) == 3) {
                                    this.screen.infoPanel = new FormScreen(this.screen, "Piye Kartu Kredit?", 26, array[i].getString(1));
                                    state = 26;
                                } else if (request.getInt(1) == 4) {
                                    this.screen.infoPanel = new FormScreen(this.screen, "Piya carane Telpon?", 18, array[i].getString(1));
                                    state = 18;
                                } else if (request.getInt(1) == 5) {
                                    this.screen.infoPanel = new FormScreen(this.screen, "Piye Carane Daftar?", 36, array[i].getString(1));
                                    state = 36;
                                } else if (request.getInt(1) == 6) {
                                    this.screen.infoPanel = new FormScreen(this.screen, "Voucher/Prepaid Card Help?", 28, array[i].getString(1));
                                    state = 28;
                                } else if (request.getInt(1) == 16) {
                                    this.screen.infoPanel = new FormScreen(this.screen, "Kirim Duit Piye?", 37, array[i].getString(1));
                                    state = 37;
                                } else {
                                    if (request.getInt(1) != 17) {
                                        break helpTopic;
                                    }
                                    this.screen.infoPanel = new FormScreen(this.screen, "Piye Carane Transfer?", 39, array[i].getString(1));
                                    state = 39;
                                }
                                ChatCanvas.screenState = state;
                            }
                            this.screen.menuState = 0;
                            this.responded = true;
                            this.notify();
                        }
                        break;
                    }
                    case 201: {
                        // Login challenge: answer with the hashed password
                        if (request != null && (array[i].id == request.id || array[i].id <= 0)) {
                            // Field 2 is kept as the server notice and field 1 is the challenge.
                            // The 202 answer is only enqueued, so it goes out after this exchange
                            // ends and responded lets run move on.
                            ConnectionSettings.serverNotice = array[i].getString(2);
                            this.screen.promptDialog.setMessage("Moco Bismillah sek Mbul...");
                            this.sendPasswordHash(ServerLink.credentials[1], array[i].getString(1));
                            this.responded = true;
                            this.notify();
                        }
                        break;
                    }
                    case 203: {
                        // Login accepted
                        if (request != null && (array[i].id == request.id || array[i].id <= 0)) {
                            this.loggedIn = true;
                            ChatCanvas.ownNumber = array[i].getString(1);
                            ChatCanvas.activated = (array[i].getByte(2).byteValue() != 0);
                            ChatCanvas.msnSaved = (array[i].getByte(6).byteValue() != 0);
                            ChatCanvas.msnChatEnabled = (array[i].getByte(6).byteValue() == 2);
                            ChatCanvas.yahooSaved = (array[i].getByte(8).byteValue() != 0);
                            ChatCanvas.yahooChatEnabled = (array[i].getByte(8).byteValue() == 2);
                            ChatCanvas.aimSaved = (array[i].getByte(7).byteValue() != 0);
                            ChatCanvas.aimChatEnabled = (array[i].getByte(7).byteValue() == 2);
                            ChatCanvas.currency = array[i].getString(11);
                            ChatCanvas.infoText = array[i].getString(12);
                            ChatCanvas.amountLabel = new StringBuffer("Jumlah (").append(ChatCanvas.currency).append(")").toString();
                            if (array[i].getString(3) != null) {
                                ChatCanvas.pendingAlert = array[i].getString(3);
                            }
                            this.screen.promptDialog.setMessage("Salam community kopichat..");
                            // Enqueuing 400 starts the contact list download. Its 401 and 402
                            // replies arrive before the closing 403.
                            this.sendRequest((short)400);
                            this.responded = true;
                            this.notify();
                        }
                        break;
                    }
                    case 207: {
                        // Field 1 names the service: 2, 4 or 3. Field 2 equal to 1 turns that
                        // service's chat flag on. Any other value turns it off with an alert, but
                        // only if it was on, and sets the contact list's active service to 1, 2 or
                        // 3.
                        final byte serviceType = array[i].getByte(1);
                        if (array[i].getByte(2).byteValue() == 1) {
                            if (serviceType == 2) {
                                ChatCanvas.msnChatEnabled = true;
                                break;
                            }
                            if (serviceType == 4) {
                                ChatCanvas.yahooChatEnabled = true;
                                break;
                            }
                            if (serviceType == 3) {
                                ChatCanvas.aimChatEnabled = true;
                            }
                            break;
                        }
                        if (ChatCanvas.msnChatEnabled && serviceType == 2) {
                            this.screen.alertDialog = new MenuScreen(this.screen, 21, "MSN", 0);
                            this.contactList.setActiveService(1);
                            ChatCanvas.msnChatEnabled = false;
                        } else if (ChatCanvas.yahooChatEnabled && serviceType == 4) {
                            this.screen.alertDialog = new MenuScreen(this.screen, 21, "Yahoo!", 0);
                            this.contactList.setActiveService(2);
                            ChatCanvas.yahooChatEnabled = false;
                        } else if (ChatCanvas.aimChatEnabled && serviceType == 3) {
                            this.screen.alertDialog = new MenuScreen(this.screen, 21, "AIM", 0);
                            this.contactList.setActiveService(3);
                            ChatCanvas.aimChatEnabled = false;
                        } else {
                            break;
                        }
                        this.screen.alertDialog.setMessage(array[i].getString(3));
                        this.screen.menuState = 21;
                        break;
                    }
                    case 301: {
                        // Also the reply run fakes on a timeout. It closes the connection,
                        // restores the saved mode and brings the canvas to the front whatever the
                        // pending request is.
                        this.online = false;
                        this.screen.promptDialog.stopProgress();
                        if (this.connection != null) {
                            this.connection.close();
                            this.connection = null;
                            Main.connectionMode = ChatCanvas.loadOption(10);
                        }
                        this.loggedIn = false;
                        this.screen.showMessage(array[i].getString(1), ChatCanvas.inputMode, "Bubrah", -1, ChatCanvas.screenState, 21);
                        this.screen.display.setCurrent(this.screen);
                        this.responded = true;
                        this.notify();
                        break;
                    }
                    case 401: {
                        // Field 1 is the group id and field 2 its name. A matched 408 inserts it
                        // with true and finishes the request. During any other matched request,
                        // such as the 400 list load, it is inserted with false only when the id is
                        // new and the request stays open. An unmatched reply is inserted with
                        // true.
                        if (request != null && (array[i].id == request.id || array[i].id <= 0)) {
                            final Contact contact = new Contact(array[i].getString(2), array[i].getInt(1).intValue(), false, 0);
                            if (request != null && request.type == 408) {
                                ChatCanvas.screenState = 10;
                                this.screen.menuState = 0;
                                this.screen.promptDialog.stopProgress();
                                this.contactList.updateContact(contact, true, false);
                                this.responded = true;
                                this.notify();
                                break;
                            }
                            if (this.contactList.indexOfContact(contact.id) == -1) {
                                this.contactList.updateContact(contact, false, false);
                            }
                            break;
                        }
                        final Contact contact = new Contact(array[i].getString(2), array[i].getInt(1).intValue(), false, 0);
                        this.contactList.updateContact(contact, true, false);
                        break;
                    }
                    case 402: {
                        // Contact details; field 69 takes the first status present
                        int hasStatus = 0;
                        // Fields of the reply are copied into a new Contact: 1 becomes field 53, 2
                        // becomes 54, 3 becomes 4 and 8 becomes 1. The four name and status pairs
                        // use keys 57 and 58, 59 and 60, 75 and 76, and 77 and 78. A missing
                        // status byte is stored as 99.
                        final Contact contact = new Contact(null, 99, -1, 0);
                        contact.setField(53, String.valueOf(array[i].getInt(1)));
                        if (array[i].getInt(2) != null) {
                            contact.setField(54, String.valueOf(array[i].getInt(2)));
                        }
                        if (array[i].getString(3) != null) {
                            contact.setField(4, array[i].getString(3));
                        }
                        if (array[i].getString(8) != null) {
                            contact.setField(1, array[i].getString(8));
                        }
                        if (array[i].getString(12) != null) {
                            contact.setField(57, array[i].getString(12));
                            contact.setField(58, String.valueOf(array[i].getByte(13).byteValue()));
                            // Field 69 takes its status from the first name present, in the order
                            // 12, 14, 18, 16. hasStatus stops later names from overwriting it.
                            contact.setField(69, String.valueOf(contact.usernameStatus));
                            hasStatus = 1;
                        }
                        if (array[i].getString(14) != null) {
                            contact.setField(59, array[i].getString(14));
                            contact.setField(60, String.valueOf(array[i].getByte(15) != null ? array[i].getByte(15).byteValue() : 99));
                            if (hasStatus == 0) {
                                contact.setField(69, String.valueOf(contact.msnStatus));
                                hasStatus = 1;
                            }
                        }
                        if (array[i].getString(18) != null) {
                            contact.setField(75, array[i].getString(18));
                            contact.setField(76, String.valueOf(array[i].getByte(19) != null ? array[i].getByte(19).byteValue() : 99));
                            if (hasStatus == 0) {
                                contact.setField(69, String.valueOf(contact.yahooStatus));
                                hasStatus = 1;
                            }
                        }
                        if (array[i].getString(16) != null) {
                            contact.setField(77, array[i].getString(16));
                            contact.setField(78, String.valueOf(array[i].getByte(17) != null ? array[i].getByte(17).byteValue() : 99));
                            if (hasStatus == 0) {
                                contact.setField(69, String.valueOf(contact.aimStatus));
                            }
                        }
                        // Only the first matching 402 in a batch completes an add (405), update
                        // (407) or accept (413), because responded is then true. Later 402 replies
                        // in the same batch take the plain update path below.
                        if (request != null && !this.responded && (array[i].id == request.id || array[i].id <= 0)
                                && (request.type == 405 || request.type == 407 || request.type == 413)) {
                            if (request.type == 407) {
                                this.contactList.removeContact(this.screen.selectedContact);
                            }
                            if (request.type == 413) {
                                synchronized (this.screen.pendingContacts) {
                                    this.screen.pendingContacts.removeElementAt(0);
                                }
                            }
                            this.contactList.updateContact(contact, true, false);
                            ChatCanvas.screenState = 10;
                            this.screen.promptDialog.stopProgress();
                            this.screen.menuState = 0;
                            this.responded = true;
                            this.notify();
                            break;
                        }
                        // Outside a request, any entry with the same id from field 1 is removed
                        // before the new contact is inserted, so a repeated 402 replaces the entry
                        // rather than adding a second one.
                        final int index = this.contactList.findIndex(array[i].getInt(1).intValue());
                        if (index != -1) {
                            this.contactList.removeContact(ContactList.getEntry(index));
                        }
                        this.contactList.updateContact(contact, false, false);
                        break;
                    }
                    case 403: {
                        // Contact list complete
                        if (request != null && (array[i].id == request.id || array[i].id <= 0)) {
                            this.screen.promptDialog.stopProgress();
                            this.screen.menuState = 0;
                            this.contactList.selectIndex(0);
                            this.chatPanel.setRoom(-1);
                            this.screen.selectService(0);
                            if (ChatCanvas.loadOption(10) == -1) {
                                ChatCanvas.storeOption(10, Main.connectionMode);
                            }
                            this.online = true;
                            this.responded = true;
                            this.notify();
                        }
                        break;
                    }
                    case 404: {
                        // Missing status bytes are passed as -1. Fields are passed in the order 2,
                        // 3, 5, 4.
                        this.contactList.updateStatus(array[i].getInt(1).intValue(), (array[i].getByte(2) != null) ? (int) array[i].getByte(2).byteValue() : -1, (array[i].getByte(3) != null) ? (int) array[i].getByte(3).byteValue() : -1, (array[i].getByte(5) != null) ? (int) array[i].getByte(5).byteValue() : -1, (array[i].getByte(4) != null) ? (int) array[i].getByte(4).byteValue() : -1);
                        break;
                    }
                    case 412: {
                        // Appends to the queue of contact requests; 413 and 414 successes remove
                        // from its front.
                        synchronized (this.screen.pendingContacts) {
                            this.screen.pendingContacts.addElement(array[i].getString(1));
                        }
                        break;
                    }
                    case 416: {
                        // Blocked names, separated by ';'
                        this.screen.promptDialog.stopProgress();
                        // Each name in field 2 must be followed by ';', the last one included.
                        // Example: "a;b;" gives entries "a" then "b". An empty or missing list
                        // leaves the menu empty and shows the message with return state 3.
                        this.screen.mainMenu = new MenuScreen(this.screen, 34, "Jeneng Di Blok", 29);
                        int n = 0;
                        while (array[i].getString(2) != null && n < array[i].getString(2).length()) {
                            final int index = array[i].getString(2).indexOf(";", n);
                            this.screen.mainMenu.addMenuEntry(-1, array[i].getString(2).substring(n, index), (byte) 1, null, -1);
                            n = index + 1;
                        }
                        if (this.screen.mainMenu.size() == 0) {
                            this.screen.showMessage("Blokmu kosong Mbul.", ChatCanvas.inputMode, "Bubrah", 3, ChatCanvas.screenState, 21);
                        } else {
                            this.screen.menuState = 34;
                        }
                        this.responded = true;
                        this.notify();
                        break;
                    }
                    case 500: {
                        // Incoming chat message
                        if (array[i].getByte(3).byteValue() != 3 && array[i].getByte(3).byteValue() != 2) {
                            this.chatPanel.addChatMessage(1, (array[i].getInt(5) != null) ? array[i].getInt(5).intValue() : -1, array[i].getString(8), array[i].getByte(1).byteValue(), array[i].getString(2), array[i].getString(2), array[i].getByte(3).byteValue(), null);
                            break;
                        }
                        this.chatPanel.addChatMessage(1, -1, array[i].getString(8), array[i].getByte(1).byteValue(), null, array[i].getString(2), array[i].getByte(3).byteValue(), array[i].getString(4));
                        break;
                    }
                    case 701: {
                        // One chat room entry
                        if (request != null && (array[i].id == request.id || array[i].id <= 0)) {
                            if (request.type == 700 && request.getString(3) != null) {
                                this.screen.recentRooms.addElement(array[i]);
                                break;
                            }
                            if (this.screen.mainMenu == null || this.screen.mainMenu.type != 7) {
                                this.screen.mainMenu = new MenuScreen(this.screen, 7, "Medan Perang", 0);
                            }
                            this.screen.mainMenu.addMenuEntry(0, array[i].getString(1), (byte) 1, new StringBuffer("(").append(array[i].getInt(4)).append("/").append(array[i].getInt(3)).append(")").toString(), -1);
                        }
                        break;
                    }
                    case 702: {
                        // End of the chat room list
                        if (request != null && (array[i].id == request.id || array[i].id <= 0)) {
                            this.screen.promptDialog.stopProgress();
                            if (request.type == 700 && request.getString(3) != null) {
                                this.screen.mainMenu = new MenuScreen(this.screen, 7, "Medan Perang", 10);
                                for (int j = 0; j < this.screen.recentRooms.size(); ++j) {
                                    final Packet packet = (Packet) this.screen.recentRooms.elementAt(j);
                                    this.screen.mainMenu.addMenuEntry(0, packet.getString(1), (byte) 1, new StringBuffer("(").append(packet.getInt(4)).append("/").append(packet.getInt(3)).append(")").toString(), -1);
                                }
                                this.screen.mainMenu.addMenuEntry(-1, null, (byte) 1, null, -1);
                                this.screen.mainMenu.addMenuEntry(-1, "Medan Liane", (byte) 1, null, 1);
                                this.screen.mainMenu.addMenuEntry(-1, "Golek-golek", (byte) 1, null, 2);
                                this.screen.mainMenu.addMenuEntry(-1, "Jeneng Medan Anyar", (byte) 1, null, 3);
                            } else {
                                // An empty listing shows the message and returns from the whole
                                // method. Any packets left in the batch are skipped, so repaint is
                                // called here instead.
                                if (this.screen.mainMenu == null || this.screen.mainMenu.size() == 0) {
                                    this.screen.showMessage("Rume Sepi Mampring koyok Kuburan Mbul.", ChatCanvas.inputMode, "Bubrah", 7, ChatCanvas.screenState, 21);
                                    this.screen.repaint();
                                    this.responded = true;
                                    this.notify();
                                    return;
                                }
                                // Example: roomPage 2 of 5 gives the title suffix "(2/5)", a blank
                                // separator, entry id 4 for the next page and id 5 for the
                                // previous page. Page 1 of 1 adds neither.
                                this.screen.mainMenu.title = new StringBuffer("Medan Perang (").append(this.screen.roomPage).append("/").append(array[i].getByte(1).byteValue()).append(")").toString();
                                if (this.screen.roomPage < array[i].getByte(1).byteValue() || this.screen.roomPage > 1) {
                                    this.screen.mainMenu.addMenuEntry(-1, null, (byte) 1, null, -1);
                                }
                                if (this.screen.roomPage < array[i].getByte(1).byteValue()) {
                                    this.screen.mainMenu.addMenuEntry(-1, "Lanjut", (byte) 1, null, 4);
                                }
                                if (this.screen.roomPage > 1) {
                                    this.screen.mainMenu.addMenuEntry(-1, "Mbalik", (byte) ((this.screen.roomPage == 1) ? 2 : 1), null, 5);
                                }
                            }
                            ChatCanvas.screenState = 10;
                            this.screen.menuState = 7;
                            if (array[i].getString(2) != null) {
                                this.screen.showMessage(array[i].getString(2), 43, "Berita", this.screen.menuState, ChatCanvas.screenState, 20);
                            }
                            this.responded = true;
                            this.notify();
                        }
                        break;
                    }
                    case 708:
                    case 755: {
                        // Participant names, separated by ';'
                        this.screen.promptDialog.stopProgress();
                        int n = 0;
                        if (ChatCanvas.inputMode == 39) {
                            this.screen.mainMenu = new MenuScreen(this.screen, 30, "Dupak Ndase", 0);
                            this.screen.menuState = 30;
                        } else if (ChatCanvas.inputMode == 40) {
                            this.screen.mainMenu = new MenuScreen(this.screen, 33, "Sopo Musuh Ku", 0);
                            this.screen.menuState = 33;
                        } else if (ChatCanvas.inputMode == 41) {
                            this.screen.mainMenu = new MenuScreen(this.screen, 31, "Kujum Asik", 0);
                            this.screen.menuState = 31;
                        } else if (ChatCanvas.inputMode == 42) {
                            this.screen.mainMenu = new MenuScreen(this.screen, 35, "Nambah neng kontak", 0);
                            this.screen.menuState = 35;
                        }
                        int index;
                        for (; array[i].getString(2) != null && n < array[i].getString(2).length(); n = index + 1) {
                            index = array[i].getString(2).indexOf(";", n);
                            final String name = array[i].getString(2).substring(n, index);
                            // In menuState 35 the signed-in name is left out of the list.
                            if (!name.equals(ServerLink.credentials[0]) || this.screen.menuState != 35) {
                                // Both sides are wrapped in ';' so only whole names match.
                                // Example: field 3 "x;yy" becomes ";x;yy;", which contains ";x;"
                                // but not ";y;".
                                if (new StringBuffer(";").append(array[i].getString(3)).append(";").toString()
                                        .indexOf(new StringBuffer(";").append(name).append(";").toString()) != -1) {
                                    this.screen.mainMenu.addMenuEntry(-1, name, (byte) 1, "(Madiun)", -1);
                                } else {
                                    this.screen.mainMenu.addMenuEntry(-1, name, (byte) 1, null, -1);
                                }
                            }
                        }
                        // For menuState 35, a list of at most one entry counts as empty and shows
                        // a message instead.
                        if (this.screen.menuState == 35 && this.screen.mainMenu.size() <= 1) {
                            this.screen.showMessage("Juoh chat rume sepi nyenyet.", ChatCanvas.inputMode, "Bubrah", 0, ChatCanvas.screenState, 21);
                        } else if (this.screen.menuState == 31) {
                            this.screen.mainMenu.addInputItem(-1, 0, "Lebok'ke Jeneng", (byte) 1);
                            this.screen.mainMenu.addInputItem(-1, 1, null, (byte) 1);
                        }
                        this.responded = true;
                        this.notify();
                        break;
                    }
                    case 750: {
                        // Only a matching 751 finishes the request and opens the chat with a null
                        // second argument. Any other 750 opens the chat with field 2 and leaves
                        // the pending request open.
                        if (request != null && request.type == 751 && (array[i].id == request.id || array[i].id <= 0)) {
                            this.screen.promptDialog.stopProgress();
                            this.chatPanel.openChat(array[i].getString(1), null);
                            this.responded = true;
                            this.notify();
                        } else {
                            this.chatPanel.openChat(array[i].getString(1), array[i].getString(2));
                        }
                        this.screen.menuState = 0;
                        break;
                    }
                    case 902: {
                        if (request != null && (array[i].id == request.id || array[i].id <= 0)) {
                            // Field 1 is kept in ChatCanvas.balanceText and shown in a form with
                            // state 20.
                            this.screen.promptDialog.stopProgress();
                            ChatCanvas.balanceText = array[i].getString(1);
                            this.screen.panel = new FormScreen(this.screen, "Tabungan Ku", 20, array[i].getString(1));
                            ChatCanvas.screenState = 20;
                            this.screen.menuState = 0;
                            this.responded = true;
                            this.notify();
                        }
                        break;
                    }
                    case 906: {
                        // Stored IM account settings
                        if (request != null && (array[i].id == request.id || array[i].id <= 0)) {
                            // The whole packet is kept as screen.imRecord, which sendImSettings
                            // later copies field by field. A form is filled only when both fields
                            // for the selected service are present: 15 and 16, 18 and 19, or 21
                            // and 22.
                            this.screen.imRecord = array[i];
                            if (this.screen.serviceId == 85) {
                                if (array[i].getString(15) != null && array[i].getString(16) != null) {
                                    this.screen.panel = new FormScreen(this.screen, "Seting MSN", 22, "MSN");
                                    this.screen.panel.setCredentials(array[i].getString(15), array[i].getString(16));
                                }
                            } else if (this.screen.serviceId == 86) {
                                if (array[i].getString(18) != null && array[i].getString(19) != null) {
                                    this.screen.panel = new FormScreen(this.screen, "Seting Yahoo!", 22, "Yahoo!");
                                    this.screen.panel.setCredentials(array[i].getString(18), array[i].getString(19));
                                }
                            } else if (this.screen.serviceId == 87 && array[i].getString(21) != null && array[i].getString(22) != null) {
                                this.screen.panel = new FormScreen(this.screen, "Seting AIM", 22, "AIM");
                                this.screen.panel.setCredentials(array[i].getString(21), array[i].getString(22));
                            }
                            ChatCanvas.screenState = 22;
                            this.screen.menuState = 0;
                            this.responded = true;
                            this.notify();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        else if (request != null) {
            // A null batch while a request is pending shows a generic failure message. responded
            // is not set here.
            this.screen.promptDialog.stopProgress();
            this.screen.showMessage("Wkakaaaa.. Bubrah Mbul cek Pulsane sek nek bingung klik http://wap.mig33.com. Nek Gak duwe Golek Utangan.", ChatCanvas.inputMode, "Bubrah", this.screen.promptDialog.returnState, ChatCanvas.screenState, 21);
        }
        // Repaints once after every batch, whether or not any reply was handled.
        this.screen.repaint();
    }

    /**
     * Always shows the message with the exception text appended. The connection is closed and the
     * state reset only after a successful login; before that the settings object is kept.
     */
    public final void onConnectionLost(final String str) {
        this.screen.showMessage(new StringBuffer("Ujug-ujug diskonek. Konek meneh sak jebole.").append(str).toString(), ChatCanvas.inputMode, "Bubrah", -1, ChatCanvas.screenState, 21);
        if (this.loggedIn) {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
                Main.connectionMode = ChatCanvas.loadOption(10);
            }
            this.online = false;
            this.loggedIn = false;
        }
        this.screen.repaint();
    }

    /**
     * Loops forever, handling one request per pass. The next request is not taken until the
     * current exchange and any wait are over.
     */
    public final void run() {
        long lastExchange = 0L;
        short requestCount = 0;
        while (true) {
            synchronized (this.outbox) {
                if (this.outbox.isEmpty()) {
                    // Idle: poll or send a keep-alive once the interval has passed
                    if (this.online && System.currentTimeMillis() - lastExchange > ((Main.connectionMode == Main.httpMode) ? 5000 : 60000)) {
                        if (Main.connectionMode == Main.httpMode) {
                            this.pending = null;
                        }
                        else if (Main.connectionMode == Main.tcpMode) {
                            this.pending = new Packet((short)2);
                            // For counts 0 to 32766 the id is count + 1, from 1 up to 32767, so it
                            // never collides with the 0-or-negative ids that match any request.
                            this.pending.id = (short)(requestCount % 32767 + 1);
                        }
                    }
                    else {
                        try {
                            // The one-second timeout reruns the idle check even when nothing is
                            // enqueued. continue skips the exchange and the counter.
                            this.outbox.wait(1000L);
                        }
                        catch (Exception ex) {}
                        continue;
                    }
                }
                else {
                    // The head is taken and numbered under the outbox lock, so enqueue from other
                    // threads cannot interleave. The packet is then exchanged outside that lock.
                    this.pending = (Packet) this.outbox.firstElement();
                    this.pending.id = (short)(requestCount % 32767 + 1);
                    this.outbox.removeElementAt(0);
                }
            }
            // Cleared before the exchange so that only replies to this request can set it.
            this.responded = false;
            try {
                if (!this.ensureConnected()) {
                    // The message becomes field 2 of the fake type 0 reply built below, so the
                    // pending request's error path shows it.
                    throw new Exception("Wkakaaaa.. Bubrah Mbul cek Pulsane sek nek bingung klik http://wap.mig33.com.");
                }
                // The monitor is held from the exchange until the wait starts. handleResponses,
                // being synchronized, cannot run in between, so a reply that comes early is
                // handled only once wait releases the lock and its notify is not lost.
                synchronized (this) {
                    final Packet[] exchange = this.connection.exchange(this.pending);
                    lastExchange = System.currentTimeMillis();
                    if (Main.connectionMode == Main.tcpMode && exchange == null) {
                        // Socket replies arrive asynchronously; wait for them
                        try {
                            // The contact list request 400 gets 90 s because its many replies must
                            // arrive before 403. Every other request gets 60 s.
                            if (this.pending.type == 400) {
                                this.wait(90000L);
                            }
                            else {
                                this.wait(60000L);
                            }
                        }
                        catch (Exception ex2) {}
                        // No handler answered in time. A 301 reply whose text ends with the
                        // pending type, e.g. "...400", runs the same disconnect path as a server
                        // logout.
                        if (!this.responded) {
                            final Packet packet = new Packet((short)301);
                            packet.addField(new PacketField((byte)1, new StringBuffer("Wew Koneksi neng server bobrok. Konek meneh Sampek Jempolmu Kemeng!.").append(this.pending.type).toString()));
                            try {
                                this.handleResponses(new Packet[] { packet });
                            }
                            catch (Exception ex3) {
                                this.onConnectionLost(ex3.toString());
                            }
                        }
                    }
                    else {
                        try {
                            // HTTP replies, and any socket replies returned directly, are handled
                            // here in one batch.
                            this.handleResponses(exchange);
                        }
                        catch (Exception ex4) {
                            this.onConnectionLost(ex4.toString());
                        }
                    }
                }
            }
            catch (Exception ex5) {
                // Any failure above, including a failed ensureConnected, becomes a type 0 error
                // reply whose field 2 is the exception message.
                final Packet packet2 = new Packet((short)0);
                packet2.addField(new PacketField((byte)2, ex5.getMessage()));
                try {
                    this.handleResponses(new Packet[] { packet2 });
                }
                catch (Exception ex6) {
                    this.onConnectionLost(ex5.toString());
                }
            }
            // Counts every pass that made an exchange, idle polls and keep-alives included, so the
            // next request gets a different id.
            ++requestCount;
        }
    }
}
