package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The open conversations, shown as tabs in the header beside the contact list's tab. Tab -1 is
 * the contact list (screen 10); tab i shows conversation i (screen 6). The network thread adds
 * messages and opens chats while the UI thread paints and switches tabs, so both go through this
 * object's monitor.
 */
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
        if (i < 0 || i >= conversations.size()) {
            return null;
        }
        return (Conversation) conversations.elementAt(i);
    }

    // the shown conversation, null while the list shows: index and conversation in one step
    public synchronized Conversation getCurrent() {
        return getConversation(selectedIndex);
    }

    /**
     * Finds the private chat with c on protocol, or opens one, and shows it; the menu it was
     * chosen from closes.
     */
    public synchronized void openChat(Contact c, int protocol, int type) {
        String name = Conversation.partnerName(c, protocol);
        int index = -1;
        for (int i = 0; i < conversations.size() && index == -1; i++) {
            Conversation conversation = getConversation(i);
            if (conversation.type == type && conversation.protocol == protocol && conversation.roomId == null
                    && (conversation.getContact() == c || name != null && name.equals(conversation.getPartnerName()))) {
                index = i;
            }
        }
        if (index == -1) {
            conversations.addElement(new Conversation(list, c, protocol, type, null));
            index = conversations.size() - 1;
        }
        canvas.menuState = 0;
        show(index);
    }

    /**
     * Finds or opens the group chat roomId and shows it; from is who invited us, null when we
     * made it.
     */
    public synchronized void openChat(String roomId, String from) {
        int index = findRoom(roomId);
        if (index == -1) {
            conversations.addElement(new Conversation(list, null, 1, 2, roomId));
            index = conversations.size() - 1;
        }
        if (from != null) {
            getConversation(index).addMessage(1, null, from + " ngundang kowe melu ngobrol");
        }
        show(index);
    }

    /**
     * Adds a message (kind 0 own, 1 received, 2 error) to its conversation: by roomId for group
     * chats and rooms, else by contactId, else by user name and protocol. A conversation not yet
     * open is opened as a new tab, marked unread, without leaving the current one.
     */
    public synchronized void addChatMessage(int kind, int contactId, String text, int protocol, String username, String sender, int type, String roomId) {
        int index = -1;
        if (type == 2 || type == 3) {
            index = findRoom(roomId);
        } else {
            for (int i = 0; i < conversations.size() && index == -1 && contactId != -1; i++) {
                Conversation conversation = getConversation(i);
                if (conversation.roomId == null && conversation.protocol == protocol && conversation.getContactId() == contactId) {
                    index = i;
                }
            }
            for (int i = 0; i < conversations.size() && index == -1 && username != null; i++) {
                Conversation conversation = getConversation(i);
                if (conversation.roomId == null && conversation.protocol == protocol && username.equals(conversation.getPartnerName())) {
                    index = i;
                }
            }
        }
        if (index == -1) {
            Conversation conversation;
            if (type == 2 || type == 3) {
                conversation = new Conversation(list, null, protocol, type, roomId);
            } else {
                Contact contact = null;
                if (contactId != -1) {
                    synchronized (list) {
                        int listed = list.findIndex(contactId);
                        if (listed != -1) {
                            contact = ContactList.getEntry(listed);
                        }
                    }
                }
                if (contact == null) {
                    // not in the list: a temporary partner, as ChatCanvas makes one
                    contact = new Contact(username, 1, 1, 0);
                    contact.setField(57, username);
                }
                conversation = new Conversation(list, contact, protocol, 1, null);
            }
            conversations.addElement(conversation);
            index = conversations.size() - 1;
        }
        getConversation(index).addMessage(kind, sender, text);
        if (index != selectedIndex) {
            getConversation(index).unread = true;
        }
    }

    /**
     * Closes the shown conversation and shows the next one, or the list when none is left.
     */
    public synchronized void closeCurrent() {
        if (selectedIndex < 0 || selectedIndex >= conversations.size()) {
            return;
        }
        conversations.removeElementAt(selectedIndex);
        show(Math.min(selectedIndex, conversations.size() - 1));
    }

    /**
     * 1 moves one tab left, 2 one tab right; the list and the conversations wrap around.
     */
    public synchronized void switchTab(int dir) {
        int index = selectedIndex + (dir == 1 ? -1 : 1);
        if (index < -1) {
            index = conversations.size() - 1;
        } else if (index >= conversations.size()) {
            index = -1;
        }
        show(index);
    }

    // shows tab index, -1 the contact list
    public synchronized void setRoom(int index) {
        show(index < 0 || index >= conversations.size() ? -1 : index);
    }

    public void setOption(int i, int j) {
        ChatCanvas.storeOption(i, j);
    }

    /**
     * The header strip above contentTop: the tabs on a gradient, the current one highlighted, tabs
     * with unread messages marked, arrows where tabs are cut off, and a blinking mark while busy.
     */
    public synchronized void paintBackground(Graphics g) {
        int width = ChatCanvas.screenWidth;
        int height = ChatCanvas.contentTop;
        Font font = ChatCanvas.g.getFont();
        g.setFont(font);
        for (int y = 0; y < height; y++) {
            int[] colour = gradientColor(255, 255, 255, 142, 179, 231, y, 0, height - 1);
            g.setColor(colour[0], colour[1], colour[2]);
            g.drawLine(0, y, width - 1, y);
        }
        int right = width - 8;
        if (canvas.animating) {
            right -= 8;
            if (canvas.blinkOn) {
                g.setColor(229, 151, 0);
                g.fillRect(right + 9, height / 2 - 3, 6, 6);
            }
        }
        int left = 8;
        int maxWidth = width / 3;
        // the first tab shown: step back from the current one while the tabs still fit
        int first = selectedIndex;
        int used = tabWidth(first, maxWidth, g);
        while (first > -1 && used + tabWidth(first - 1, maxWidth, g) <= right - left) {
            first--;
            used += tabWidth(first, maxWidth, g);
        }
        int x = left;
        int tab = first;
        for (; tab < conversations.size() && x + tabWidth(tab, maxWidth, g) <= right; tab++) {
            int tabWidth = tabWidth(tab, maxWidth, g);
            if (tab == selectedIndex) {
                g.setColor(255, 255, 255);
                g.fillRect(x, 1, tabWidth, height - 1);
                g.setColor(51, 85, 153);
                g.drawRect(x, 1, tabWidth, height - 1);
                g.setColor(0, 0, 0);
            } else {
                g.setColor(51, 85, 153);
                g.drawLine(x + tabWidth, 3, x + tabWidth, height - 3);
                if (tab != -1 && getConversation(tab).unread) {
                    g.setColor(200, 0, 0);
                } else {
                    g.setColor(60, 60, 60);
                }
            }
            g.drawString(tabLabel(tab, maxWidth, g), x + 3, 2, Graphics.TOP | Graphics.LEFT);
            x += tabWidth;
        }
        // arrows where tabs are cut off
        g.setColor(0, 0, 0);
        for (int k = 0; k < 4; k++) {
            if (first > -1) {
                g.drawLine(2 + k, height / 2 - k, 2 + k, height / 2 + k);
            }
            if (tab < conversations.size()) {
                g.drawLine(right + 5 - k, height / 2 - k, right + 5 - k, height / 2 + k);
            }
        }
    }

    /**
     * The colour at pos on a linear gradient from colour 1 at start to colour 2 at end, as
     * {r, g, b}; positions outside start..end take the nearer end colour.
     */
    public static int[] gradientColor(int r1, int g1, int b1, int r2, int g2, int b2, int pos, int start, int end) {
        int span = end - start;
        int step = pos - start;
        if (span == 0 || step * span <= 0) {
            return new int[] {r1, g1, b1};
        }
        if (step * span >= span * span) {
            return new int[] {r2, g2, b2};
        }
        return new int[] {r1 + (r2 - r1) * step / span, g1 + (g2 - g1) * step / span, b1 + (b2 - b1) * step / span};
    }

    private int findRoom(String roomId) {
        for (int i = 0; i < conversations.size() && roomId != null; i++) {
            if (roomId.equals(getConversation(i).roomId)) {
                return i;
            }
        }
        return -1;
    }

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
    private String tabLabel(int tab, int maxWidth, Graphics g) {
        String title = "Kontak";
        if (tab != -1) {
            title = getConversation(tab).getTitle();
            if (getConversation(tab).unread) {
                title = "*" + title;
            }
        }
        return ChatCanvas.truncate(title, maxWidth - 6, g);
    }

    private int tabWidth(int tab, int maxWidth, Graphics g) {
        return g.getFont().stringWidth(tabLabel(tab, maxWidth, g)) + 6;
    }
}
