/*
 * Holds the groups and contacts of the session and turns them into the rows shown and selected on
 * the contact list. Updates only change the groups and contacts vectors and set changed. buildRows
 * rebuilds the rows under the lock before any read, recounts members and finds the selected
 * Contact again by identity. Other classes read through the static accessors, which lock the
 * single instance. ChatPanel's lock is taken before this one, so code here calls ChatPanel only
 * outside this lock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The contact list of screen 10. Rows: the chat-rooms entry, then each group followed (when
// expanded) by its contacts, in arrival order; changes mark the rows to be rebuilt when read.
public final class ContactList {
    // the one list; ChatCanvas reaches the rows through the static methods
    private static ContactList list;

    /**
     * Valid only after buildRows. The chat-rooms entry is always the first row, so entryCount - 1
     * is never negative.
     */
    public int entryCount = 0; // number of visible rows

    private Contact rooms = new Contact("Medan Perang");
    private Vector groups = new Vector(); // type 0, in list order
    private Vector contacts = new Vector(); // type 1, in arrival order
    private Vector rows = new Vector(); // the visible rows
    /**
     * Starts true so that the first read builds the rows.
     */
    private boolean changed = true;

    private int selectedIndex = 0;
    private Contact selected = rooms; // the selected row, kept across rebuilds
    private int topIndex = 0; // first row on screen
    private int rowHeight;
    private ChatCanvas canvas;

    // the canvas must have set up ChatCanvas.measureGraphics's font and the content area
    public ContactList(ChatCanvas canvas) {
        this.canvas = canvas;
        // the full font height, as rows are drawn in that font; icons are 12 high
        rowHeight = Math.max(ChatCanvas.measureGraphics.getFont().getHeight(), 12) + 2;
        // The static accessors use whichever instance was constructed last.
        list = this;
    }

    public static Contact getEntry(int index) {
        synchronized (list) {
            // The rebuild comes before the bounds check, so index refers to the rows as they stand
            // after pending changes.
            list.buildRows();
            if (index < 0 || index >= list.rows.size()) {
                return null;
            }
            return (Contact) list.rows.elementAt(index);
        }
    }

    public static int getSelectedIndex() {
        synchronized (list) {
            list.buildRows();
            return list.selectedIndex;
        }
    }

    // the session ended: only the chat-rooms entry remains
    public static void clear() {
        synchronized (list) {
            list.groups.removeAllElements();
            list.contacts.removeAllElements();
            // The selection returns to row 0, the chat-rooms entry, which clear never removes.
            list.selected = list.rooms;
            list.selectedIndex = 0;
            list.topIndex = 0;
            list.changed = true;
        }
    }

    public static void setChanged(boolean changed) {
        synchronized (list) {
            list.changed = changed;
        }
    }

    public synchronized Vector getGroups() {
        // The caller gets its own Vector, which later changes to groups don't touch.
        Vector copy = new Vector(groups.size());
        for (int i = 0; i < groups.size(); i++) {
            copy.addElement(groups.elementAt(i));
        }
        return copy;
    }

    public synchronized void setCollapsed(boolean collapsed, int index) {
        // index is a visible row index, as getEntry reads it. getEntry takes this lock again,
        // which Java monitors allow from the same thread.
        getEntry(index).collapsed = collapsed;
        changed = true;
    }

    // Rebuilds the rows and member counts if changed; the selected row stays selected if present.
    private void buildRows() {
        if (!changed) {
            return;
        }
        // Groups keep list order, and each is followed by its members in arrival order. A contact
        // whose groupId matches no group is neither counted nor shown.
        rows.removeAllElements();
        rows.addElement(rooms);
        for (int i = 0; i < groups.size(); i++) {
            Contact group = (Contact) groups.elementAt(i);
            rows.addElement(group);
            group.memberCount = 0;
            for (int j = 0; j < contacts.size(); j++) {
                Contact c = (Contact) contacts.elementAt(j);
                if (c.groupId == group.groupId) {
                    group.memberCount++;
                    if (!group.collapsed) {
                        rows.addElement(c);
                    }
                }
            }
        }
        entryCount = rows.size();
        changed = false;
        // The old selection is looked up by identity. If it is gone (removed, or hidden by a
        // collapse), the old index is kept but clamped to the new last row. Example: with row 7
        // selected, a collapse that leaves 5 rows selects row 4.
        int index = rows.indexOf(selected);
        if (index == -1) {
            index = Math.min(selectedIndex, entryCount - 1);
        }
        setSelection(index);
    }

    private void setSelection(int index) {
        selectedIndex = index;
        selected = (Contact) rows.elementAt(index);
    }

    private int visibleRows() {
        // At least 1, so paging always moves and paint always draws at least one row.
        return Math.max(1, (ChatCanvas.contentHeight - 2 * ChatCanvas.margin) / rowHeight);
    }

    // moves the selection by delta rows, stopping at the first and the last
    private synchronized void step(int delta) {
        buildRows();
        // Example: with 10 rows and index 8, pageDown of 4 clamps to row 9.
        setSelection(Math.max(0, Math.min(entryCount - 1, selectedIndex + delta)));
    }

    public void moveUp() {
        step(-1);
    }

    public void moveDown() {
        step(1);
    }

    public void pageUp() {
        step(-visibleRows());
    }

    public void pageDown() {
        step(visibleRows());
    }

    public void jumpToTop() {
        selectIndex(0);
    }

    public void jumpToBottom() {
        // selectIndex clamps Integer.MAX_VALUE to the last row.
        selectIndex(Integer.MAX_VALUE);
    }

    // -1 (not found) keeps the selection; past the end selects the last row
    public synchronized void selectIndex(int index) {
        buildRows();
        if (index >= 0) {
            setSelection(Math.min(index, entryCount - 1));
        }
    }

    // the index in v (groups or contacts) of the entry with this id (a group's is its groupId)
    private static int find(Vector v, int id) {
        for (int i = 0; i < v.size(); i++) {
            if (((Contact) v.elementAt(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    // Adds c or replaces the entry with its id; one moved to another group goes last in it.
    // select shows the list (tab -1) with c selected. Every caller passes false as the third
    // argument, so nothing here reads it.
    public void updateContact(Contact c, boolean select, boolean unused) {
        update(c, select);
        if (select) {
            // outside this list's lock, as ChatPanel takes its own lock before this one
            canvas.chatPanel.setRoom(-1);
        }
    }

    private synchronized void update(Contact c, boolean select) {
        Vector v = c.type == 0 ? groups : contacts;
        int index = find(v, c.id);
        if (index == -1) {
            // A new id is appended, so a new contact lists after the members already in its group.
            v.addElement(c);
        } else {
            Contact old = (Contact) v.elementAt(index);
            // The new object takes over the old one's collapse state.
            c.collapsed = old.collapsed;
            if (old.groupId == c.groupId) {
                v.setElementAt(c, index);
            } else {
                v.removeElementAt(index);
                v.addElement(c);
            }
            // selected follows the replacement; otherwise buildRows would not find it and would
            // fall back to the old index.
            if (selected == old) {
                selected = c;
            }
        }
        if (select) {
            // a contact's group opens
            index = find(groups, c.groupId);
            if (c.type == 1 && index != -1) {
                ((Contact) groups.elementAt(index)).collapsed = false;
            }
            selected = c;
        }
        changed = true;
    }

    public synchronized boolean removeContact(Contact c) {
        if (c == null) {
            return false;
        }
        Vector v = c.type == 0 ? groups : contacts;
        int index = find(v, c.id);
        if (index == -1) {
            return false;
        }
        // If this was the selected row, buildRows later keeps its index, clamped to the new last
        // row.
        v.removeElementAt(index);
        changed = true;
        return true;
    }

    // the visible index of contact contactId, -1 if it is absent or its group is collapsed
    public int findIndex(int contactId) {
        return rowOf(1, contactId);
    }

    // the visible index of group groupId, -1 if absent
    public int indexOfContact(int groupId) {
        return rowOf(0, groupId);
    }

    private synchronized int rowOf(int type, int id) {
        buildRows();
        for (int i = 0; i < entryCount; i++) {
            Contact c = (Contact) rows.elementAt(i);
            if (c.type == type && c.id == id) {
                return i;
            }
        }
        return -1;
    }

    // the overall status is the status of the first network the contact has a name on
    private static void updateOverall(Contact c) {
        // A contact with no network name keeps its current status, such as one set by code 69.
        if (c.username != null) {
            c.status = c.usernameStatus;
        } else if (c.msnName != null) {
            c.status = c.msnStatus;
        } else if (c.yahooId != null) {
            c.status = c.yahooStatus;
        } else if (c.aimName != null) {
            c.status = c.aimStatus;
        }
    }

    // -1 keeps a value
    public synchronized void updateStatus(int id, int username, int msn, int yahoo, int aim) {
        // Unknown ids are ignored, and groups are never searched.
        int index = find(contacts, id);
        if (index == -1) {
            return;
        }
        Contact c = (Contact) contacts.elementAt(index);
        if (username != -1) {
            c.usernameStatus = username;
        }
        if (msn != -1) {
            c.msnStatus = msn;
        }
        if (yahoo != -1) {
            c.yahooStatus = yahoo;
        }
        if (aim != -1) {
            c.aimStatus = aim;
        }
        updateOverall(c);
        changed = true;
    }

    // service 1 MSN, 2 Yahoo!, 3 AIM went offline
    public synchronized void setActiveService(int service) {
        // Every contact's status on that network becomes 99, and its overall status is recomputed;
        // any other service number only recomputes.
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            if (service == 1) {
                c.msnStatus = 99;
            } else if (service == 2) {
                c.yahooStatus = 99;
            } else if (service == 3) {
                c.aimStatus = 99;
            }
            updateOverall(c);
        }
        changed = true;
    }

    // the selected group was renamed
    public synchronized void showInfo(String name) {
        buildRows();
        // The name is applied only when a group is selected; any other selection leaves it unused.
        if (selected.type == 0) {
            selected.groupName = name;
            selected.displayName = name;
        }
    }

    private static int statusIcon(int status) {
        // Status 1 gives icon 5, 4 gives 6 and 3 gives 7; any other status, offline 99 included,
        // gives 8.
        return status == 1 ? 5 : status == 4 ? 6 : status == 3 ? 7 : 8;
    }

    public synchronized void paint(Graphics g) {
        buildRows();
        Font font = ChatCanvas.measureGraphics.getFont();
        g.setFont(font);
        int x = ChatCanvas.margin;
        int y = ChatCanvas.contentTop + ChatCanvas.margin;
        int width = ChatCanvas.screenWidth - 2 * ChatCanvas.margin;
        int fit = visibleRows();
        // scroll so the selection is on screen, without empty rows below the last one
        if (selectedIndex < topIndex) {
            topIndex = selectedIndex;
        } else if (selectedIndex >= topIndex + fit) {
            topIndex = selectedIndex - fit + 1;
        }
        // Example: with 20 rows of which 6 fit, selecting 19 sets topIndex to 19 - 6 + 1 = 14. The
        // clamp to entryCount - fit keeps blank rows off the end, and the max with 0 covers lists
        // shorter than a screen.
        topIndex = Math.max(0, Math.min(topIndex, entryCount - fit));
        for (int i = topIndex; i < entryCount && i < topIndex + fit; i++) {
            Contact c = (Contact) rows.elementAt(i);
            int rowY = y + (i - topIndex) * rowHeight;
            if (i == selectedIndex) {
                g.setColor(142, 179, 231);
                g.fillRect(x, rowY, width, rowHeight);
            }
            g.setColor(0, 0, 0);
            int textX;
            String text;
            if (c.type == 0) {
                // a boxed "+" when collapsed, "-" when expanded
                int boxY = rowY + (rowHeight - 9) / 2;
                g.drawRect(x + 3, boxY, 8, 8);
                g.drawLine(x + 5, boxY + 4, x + 9, boxY + 4);
                if (c.collapsed) {
                    g.drawLine(x + 7, boxY + 2, x + 7, boxY + 6);
                }
                textX = x + 16;
                text = c.groupName + " (" + c.memberCount + ")";
            } else {
                // Contacts are indented 10 pixels under their group; the chat-rooms entry sits at
                // the left edge with icon 9.
                int iconX = c.type == 1 ? x + 10 : x + 2;
                Image icon = ChatCanvas.getIcon(c.type == 1 ? statusIcon(c.status) : 9);
                if (icon != null) {
                    g.drawImage(icon, iconX, rowY + (rowHeight - 12) / 2, Graphics.TOP | Graphics.LEFT);
                }
                textX = iconX + 14;
                // Uses the first non-null of the display name and the network names, else an empty
                // string.
                text = c.displayName != null ? c.displayName
                        : c.username != null ? c.username
                        : c.msnName != null ? c.msnName
                        : c.yahooId != null ? c.yahooId
                        : c.aimName != null ? c.aimName : "";
            }
            // The text is cut to end 2 pixels before the row's right edge.
            g.drawString(ChatCanvas.truncate(text, x + width - textX - 2, g), textX,
                    rowY + (rowHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
