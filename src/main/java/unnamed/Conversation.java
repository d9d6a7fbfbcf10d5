package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One open conversation: a private chat with a contact (type 1), a group chat (type 2) or a chat
 * room (type 3). Messages are wrapped into lines as they arrive; the view shows the newest lines
 * unless the user has scrolled up.
 */
public final class Conversation {
    public int type; // 1 private, 2 group chat, 3 chat room
    public String roomId; // null for a private chat
    public int protocol; // 1 the chat network, 4 MSN, 5 AIM, 6 Yahoo!

    // set by ChatPanel while this tab holds messages the user hasn't seen
    boolean unread;

    private ContactList list;
    private Contact contact; // null for rooms and group chats
    private Vector lines = new Vector(); // wrapped lines of all messages
    private Vector lineKinds = new Vector(); // the kind (Integer) of each line
    private int top = 0; // first line shown
    private int rows = 1; // lines that fit, as of the last paint
    private boolean follow = true; // keep the newest line in view

    public Conversation(ContactList list, Contact contact, int protocol, int type, String roomId) {
        this.list = list;
        this.contact = contact;
        this.protocol = protocol;
        this.type = type;
        this.roomId = roomId;
    }

    /**
     * kind 0 own, 1 received, 2 error.
     */
    public synchronized void addMessage(int kind, String sender, String text) {
        if (text == null) {
            text = "";
        }
        String line = sender == null ? text : sender + ": " + text;
        Vector wrapped = MenuScreen.wrap(line, textWidth(), ChatCanvas.g.getFont());
        for (int i = 0; i < wrapped.size(); i++) {
            lines.addElement(wrapped.elementAt(i));
            lineKinds.addElement(new Integer(kind));
        }
        if (follow) {
            top = Math.max(0, lines.size() - rows);
        }
    }

    public synchronized void paint(Graphics g) {
        Font font = ChatCanvas.g.getFont();
        g.setFont(font);
        int lineHeight = font.getHeight();
        int x = ChatCanvas.margin + 2;
        int y = ChatCanvas.contentTop + ChatCanvas.margin + 1;
        rows = Math.max(1, (ChatCanvas.contentHeight - 2 * ChatCanvas.margin - 2) / lineHeight);
        if (follow || top > lines.size() - rows) {
            top = Math.max(0, lines.size() - rows);
            follow = true;
        }
        for (int i = top; i < lines.size() && i < top + rows; i++) {
            switch (((Integer) lineKinds.elementAt(i)).intValue()) {
                case 0:
                    g.setColor(0, 64, 160); // own: blue
                    break;
                case 2:
                    g.setColor(200, 0, 0); // error: red
                    break;
                default:
                    g.setColor(0, 0, 0);
                    break;
            }
            g.drawString((String) lines.elementAt(i), x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
    }

    public synchronized boolean scrollUp() {
        if (top > 0) {
            top--;
            follow = false;
            return true;
        }
        return false;
    }

    public synchronized boolean scrollDown() {
        if (top + rows < lines.size()) {
            top++;
            follow = top + rows >= lines.size();
            return true;
        }
        follow = true;
        return false;
    }

    /**
     * The contact's id while that contact is in the contact list, else -1. The entry with the id
     * must have the same user name, so a temporary partner (id 1) never matches another contact.
     */
    public int getContactId() {
        if (contact == null || list == null) {
            return -1;
        }
        synchronized (list) {
            int index = list.findIndex(contact.id);
            if (index != -1) {
                Contact entry = ContactList.getEntry(index);
                if (entry != null && (entry == contact || same(entry.username, contact.username))) {
                    return entry.id;
                }
            }
        }
        return -1;
    }

    public String getUsername() {
        return contact == null ? null : contact.username;
    }

    public String getMsnName() {
        return contact == null ? null : contact.msnName;
    }

    public String getYahooName() {
        return contact == null ? null : contact.yahooId;
    }

    public String getAimName() {
        return contact == null ? null : contact.aimName;
    }

    // the tab title
    String getTitle() {
        if (contact == null) {
            return roomId == null ? "" : roomId;
        }
        if (contact.displayName != null) {
            return contact.displayName;
        }
        return contact.username == null ? "" : contact.username;
    }

    // the partner's name on this conversation's protocol, else the user name
    String getPartnerName() {
        return partnerName(contact, protocol);
    }

    Contact getContact() {
        return contact;
    }

    static String partnerName(Contact c, int protocol) {
        if (c == null) {
            return null;
        }
        String name = null;
        switch (protocol) {
            case 4:
                name = c.msnName;
                break;
            case 5:
                name = c.aimName;
                break;
            case 6:
                name = c.yahooId;
                break;
            default:
                break;
        }
        return name == null ? c.username : name;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static int textWidth() {
        return ChatCanvas.screenWidth - 2 * ChatCanvas.margin - 4;
    }
}
