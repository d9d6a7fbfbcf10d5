/*
 * Keeps the open conversations and which tab is shown, where -1 is the contact list. Opened chats
 * and incoming messages go through findRoom and findChat to an existing Conversation, or to a new
 * one appended at the end. show then sets selectedIndex and the canvas screen state.
 * paintBackground draws the header strip from the same vector and index. Methods that also need
 * the contact list lock it inside this object's lock, never the other way round.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The open conversations as header tabs beside the contact list's; the network and UI threads
// meet on this object's monitor, which is taken before the contact list's.
public final class ChatPanel {
    public int selectedIndex = -1; // -1 shows the contact list

    private ChatCanvas canvas;
    private ContactList list;
    private Vector conversations = new Vector();

    public ChatPanel(ChatCanvas canvas, ContactList list) {
        this.canvas = canvas;
        this.list = list;
    }

    public synchronized Conversation getConversation(int i) {
        return i < 0 || i >= conversations.size() ? null : (Conversation) conversations.elementAt(i);
    }

    // the shown conversation, null while the list shows: index and conversation in one step
    public synchronized Conversation getCurrent() {
        return getConversation(selectedIndex);
    }

    // Finds or opens the private chat with c on protocol and shows it; the menu closes.
    public synchronized void openChat(Contact c, int protocol, int type) {
        // The Conversation is built first only so findChat can match its partner name on this
        // protocol; when a tab already exists, this object is dropped.
        Conversation chat = new Conversation(list, c, protocol, type, null);
        int index = findChat(protocol, c, -1, chat.getPartnerName());
        if (index == -1) {
            conversations.addElement(chat);
            index = conversations.size() - 1;
        }
        canvas.menuState = 0;
        show(index);
    }

    // from: who invited us, null when we made the group chat
    public synchronized void openChat(String roomId, String from) {
        int index = findRoom(roomId);
        if (index == -1) {
            // A room, whether invited to or made by us, is always opened on protocol 1 as type 2,
            // with no contact.
            conversations.addElement(new Conversation(list, null, 1, 2, roomId));
            index = conversations.size() - 1;
        }
        if (from != null) {
            // The notice has kind 1 and no sender; show below then clears its unread mark, as the
            // tab becomes the current one.
            getConversation(index).addMessage(1, null, from + " ngundang kowe melu ngobrol");
        }
        show(index);
    }

    // Adds a message to its chat (by roomId, else contactId, else user name), opened unread if new.
    public synchronized void addChatMessage(int kind, int contactId, String text, int protocol, String username, String sender, int type, String roomId) {
        boolean room = type == 2 || type == 3;
        // Rooms (type 2 or 3) match only by roomId. Private messages match first by listed contact
        // id, then by user name, so a partner kept as a temporary contact still finds its tab.
        int index = room ? findRoom(roomId) : findChat(protocol, null, contactId, null);
        if (index == -1 && !room) {
            index = findChat(protocol, null, -1, username);
        }
        if (index == -1) {
            Contact contact = null;
            if (!room && contactId != -1) {
                // findIndex gives -1 for an unknown id or one hidden in a collapsed group;
                // getEntry(-1) is then null and a temporary partner is made below.
                synchronized (list) {
                    contact = ContactList.getEntry(list.findIndex(contactId));
                }
            }
            if (!room && contact == null) {
                // not in the list: a temporary partner, as ChatCanvas makes one
                contact = new Contact(username, 1, 1, 0);
                contact.username = username;
            }
            // A private chat is always stored as type 1, whatever type arrived; rooms keep their 2
            // or 3.
            conversations.addElement(new Conversation(list, contact, protocol, room ? type : 1, roomId));
            index = conversations.size() - 1;
        }
        getConversation(index).addMessage(kind, sender, text);
        // A message for the tab being shown never marks it unread.
        if (index != selectedIndex) {
            getConversation(index).unread = true;
        }
    }

    // Closes the shown conversation and shows the next one, or the list when none is left.
    public synchronized void closeCurrent() {
        if (selectedIndex < 0) {
            return;
        }
        // Example: of three conversations, closing index 2 leaves two, and min(2, 1) shows index
        // 1; closing the only one gives min(0, -1) = -1, the list.
        conversations.removeElementAt(selectedIndex);
        show(Math.min(selectedIndex, conversations.size() - 1));
    }

    // 1 moves one tab left, 2 one tab right; the list (-1) and the conversations wrap around.
    public synchronized void switchTab(int dir) {
        // tabs counts the list tab too, and adding tabs before the modulo keeps a left step from
        // going negative. Example: with two conversations tabs is 3. Moving left from -1 gives (-1
        // + 3) % 3 - 1 = 1, the last conversation. Moving right from 1 gives (1 + 2) % 3 - 1 = -1.
        // Any dir other than 1 moves right.
        int tabs = conversations.size() + 1;
        show((selectedIndex + (dir == 1 ? tabs : 2)) % tabs - 1);
    }

    // shows tab index, -1 the contact list
    public synchronized void setRoom(int index) {
        show(index);
    }

    public void setOption(int i, int j) {
        ChatCanvas.storeOption(i, j);
    }

    // The header above contentTop: tabs on a gradient, arrows where cut off, a blink while busy.
    public synchronized void paintBackground(Graphics g) {
        int width = ChatCanvas.screenWidth;
        int height = ChatCanvas.contentTop;
        g.setFont(ChatCanvas.measureGraphics.getFont());
        // Draws one line per pixel row, blending from white on row 0 to blue on row height - 1.
        for (int y = 0; y < height; y++) {
            int[] colour = gradientColor(255, 255, 255, 142, 179, 231, y, 0, height - 1);
            g.setColor(colour[0], colour[1], colour[2]);
            g.drawLine(0, y, width - 1, y);
        }
        // right is the furthest x a tab may reach. 8 pixels stay free on each side for the arrows,
        // and 8 more on the right for the busy blink while canvas.animating is set.
        int right = width - 8;
        if (canvas.animating) {
            right -= 8;
            if (canvas.blinkOn) {
                g.setColor(229, 151, 0);
                g.fillRect(right + 9, height / 2 - 3, 6, 6);
            }
        }
        // the first tab shown: step back from the current one while the tabs still fit
        int first = selectedIndex;
        // Starts from the current tab's width and adds the tab to its left while the sum fits in
        // right - 8. The current tab therefore stays visible with as many earlier tabs as fit. The
        // list tab (-1) is the furthest back it goes.
        for (int used = tabWidth(first); first > -1 && (used += tabWidth(first - 1)) <= right - 8; first--);
        int x = 8;
        int tab = first;
        // Draws tabs left to right until the next one would pass right; tab ends as the first
        // undrawn index, which the right arrow test reads.
        for (; tab < conversations.size() && x + tabWidth(tab) <= right; tab++) {
            int tabWidth = tabWidth(tab);
            if (tab == selectedIndex) {
                g.setColor(255, 255, 255);
                g.fillRect(x, 1, tabWidth, height - 1);
                g.setColor(51, 85, 153);
                g.drawRect(x, 1, tabWidth, height - 1);
                g.setColor(0, 0, 0);
            } else {
                g.setColor(51, 85, 153);
                g.drawLine(x + tabWidth, 3, x + tabWidth, height - 3);
                // An unselected tab is drawn red while its conversation is unread and dark grey
                // otherwise; the list tab is never unread.
                g.setColor(tab != -1 && getConversation(tab).unread ? 0xC80000 : 0x3C3C3C);
            }
            g.drawString(tabLabel(tab), x + 3, 2, Graphics.TOP | Graphics.LEFT);
            x += tabWidth;
        }
        g.setColor(0, 0, 0);
        // Four vertical lines of growing length form each arrow. The left arrow shows when tabs
        // before first are hidden, and the right one when tabs after the last drawn are hidden.
        for (int k = 0; k < 4; k++) {
            if (first > -1) {
                g.drawLine(2 + k, height / 2 - k, 2 + k, height / 2 + k);
            }
            if (tab < conversations.size()) {
                g.drawLine(right + 5 - k, height / 2 - k, right + 5 - k, height / 2 + k);
            }
        }
    }

    // The colour at pos (start to end) on a gradient from colour 1 to colour 2, as {r, g, b}.
    public static int[] gradientColor(int r1, int g1, int b1, int r2, int g2, int b2, int pos, int start, int end) {
        // span is at least 1, so a one-row range never divides by zero. Example: start 0 and end 9
        // give the first colour at pos 0 and the second colour at pos 9.
        int span = Math.max(1, end - start);
        int step = pos - start;
        return new int[] {r1 + (r2 - r1) * step / span, g1 + (g2 - g1) * step / span, b1 + (b2 - b1) * step / span};
    }

    // the first private chat on protocol with c, with listed contact contactId or with partner name
    private int findChat(int protocol, Contact c, int contactId, String name) {
        for (int i = 0; i < conversations.size(); i++) {
            Conversation chat = getConversation(i);
            // Each test is off when its argument is null or -1. c matches by identity, contactId
            // through getContactId's check against the list, and name by the partner name on the
            // chat's protocol.
            if (chat.protocol == protocol && (c != null && chat.contact == c || contactId != -1 && chat.getContactId() == contactId
                    || name != null && name.equals(chat.getPartnerName()))) {
                return i;
            }
        }
        return -1;
    }

    private int findRoom(String roomId) {
        // A null roomId never matches, so such a room always gets a new tab.
        for (int i = 0; i < conversations.size() && roomId != null; i++) {
            if (roomId.equals(getConversation(i).roomId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opening a tab clears its unread mark. Screen state 10 shows the contact list and 6 shows a
     * conversation.
     */
    private void show(int index) {
        selectedIndex = index;
        if (index == -1) {
            ChatCanvas.screenState = 10;
        } else {
            getConversation(index).unread = false;
            ChatCanvas.screenState = 6;
        }
    }

    // the tab's text: the list, or the conversation's title, "*" in front while unread
    private String tabLabel(int tab) {
        String title = "Kontak";
        if (tab != -1) {
            title = getConversation(tab).getTitle();
            if (getConversation(tab).unread) {
                title = "*" + title;
            }
        }
        // Cuts the label to a third of the screen width, less the 6 pixels of padding that
        // tabWidth adds back.
        return ChatCanvas.truncate(title, ChatCanvas.screenWidth / 3 - 6, ChatCanvas.measureGraphics);
    }

    private int tabWidth(int tab) {
        return ChatCanvas.measureGraphics.getFont().stringWidth(tabLabel(tab)) + 6;
    }
}
