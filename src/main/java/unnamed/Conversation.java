/*
 * Stores one conversation's messages as pre-wrapped lines, each with a colour, and draws the
 * window of lines that fits. addMessage wraps the text to the content width and appends it. paint
 * works out how many lines fit and keeps top in range, and scrollUp and scrollDown move the window
 * by one line. ChatPanel finds conversations by roomId, protocol and the partner helpers below.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// One open conversation; the view follows the newest line while it is at the end.
public final class Conversation {
    public int type; // 1 private, 2 group chat, 3 chat room
    public String roomId; // null for a private chat
    public int protocol; // 1 the chat network, 4 MSN, 5 AIM, 6 Yahoo!

    // set by ChatPanel while this tab holds messages the user hasn't seen
    boolean unread;

    private ContactList list;
    Contact contact; // null for rooms and group chats
    private Vector lines = new Vector(); // wrapped lines of all messages
    private Vector colours = new Vector(); // the colour (Integer) of each line
    private int top = 0; // first line shown
    /**
     * Stays 1 until the first paint measures the screen.
     */
    private int rows = 1; // lines that fit, as of the last paint

    public Conversation(ContactList list, Contact contact, int protocol, int type, String roomId) {
        this.list = list;
        this.contact = contact;
        this.protocol = protocol;
        this.type = type;
        this.roomId = roomId;
    }

    // kind 0 own (blue), 1 received, 2 error (red)
    public synchronized void addMessage(int kind, String sender, String text) {
        // Measured before appending. If the last line was on screen, the view moves so the newest
        // line is at the bottom; otherwise the reader's place is kept.
        boolean end = top + rows >= lines.size();
        // The width leaves the margins plus 2 pixels on each side, and a null sender or text
        // becomes empty.
        Vector wrapped = MenuScreen.wrap((sender == null ? "" : sender + ": ") + (text == null ? "" : text),
                ChatCanvas.screenWidth - 2 * ChatCanvas.margin - 4, ChatCanvas.measureGraphics.getFont());
        Integer colour = new Integer(kind == 0 ? 0x0040A0 : kind == 2 ? 0xC80000 : 0);
        for (int i = 0; i < wrapped.size(); i++) {
            lines.addElement(wrapped.elementAt(i));
            colours.addElement(colour);
        }
        if (end) {
            top = Math.max(0, lines.size() - rows);
        }
    }

    public synchronized void paint(Graphics g) {
        Font font = ChatCanvas.measureGraphics.getFont();
        g.setFont(font);
        int lineHeight = font.getHeight();
        int x = ChatCanvas.margin + 2;
        int y = ChatCanvas.contentTop + ChatCanvas.margin + 1;
        // Example: a content height of 100, margin 2 and line height 12 give (100 - 4 - 2) / 12 =
        // 7 rows.
        rows = Math.max(1, (ChatCanvas.contentHeight - 2 * ChatCanvas.margin - 2) / lineHeight);
        // Pins the view to the end once it reaches or passes it, for example after rows grows; top
        // never goes below 0.
        if (top + rows >= lines.size()) {
            top = Math.max(0, lines.size() - rows);
        }
        for (int i = top; i < lines.size() && i < top + rows; i++) {
            g.setColor(((Integer) colours.elementAt(i)).intValue());
            g.drawString((String) lines.elementAt(i), x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
    }

    public synchronized boolean scrollUp() {
        if (top > 0) {
            top--;
            return true;
        }
        return false;
    }

    public synchronized boolean scrollDown() {
        // Stops once the last line is at the bottom.
        if (top + rows < lines.size()) {
            top++;
            return true;
        }
        return false;
    }

    // The listed contact's id, else -1; the user name must match, as a temporary partner has id 1.
    public int getContactId() {
        if (contact == null) {
            return -1;
        }
        // The list is locked so the lookup and the entry read see the same rows; callers inside
        // ChatPanel already hold its lock, which keeps the lock order.
        synchronized (list) {
            int index = list.findIndex(contact.id);
            if (index != -1) {
                Contact entry = ContactList.getEntry(index);
                String name = entry.username;
                // Two null user names also count as a match.
                if (name == null ? contact.username == null : name.equals(contact.username)) {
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
        // Rooms and group chats show their roomId, and a null title becomes an empty string.
        String title = contact == null ? roomId : contact.displayName != null ? contact.displayName : contact.username;
        return title == null ? "" : title;
    }

    // the partner's name on this conversation's protocol, else the user name
    String getPartnerName() {
        // Protocol 1 and any unknown protocol use the user name, and a missing network name also
        // falls back to it.
        String name = protocol == 4 ? getMsnName() : protocol == 5 ? getAimName() : protocol == 6 ? getYahooName() : null;
        return name == null ? getUsername() : name;
    }
}
