/*
 * Draws a centred pop-up that is either a list of selectable entries or, while no entries have
 * been added, a scrolling block of wrapped message text. Every change to the entries or message
 * runs layout, which recomputes width, height, line height and visible rows and pulls the scroll
 * offset back into range. After entry changes, entriesChanged moves the selection off separators
 * or scrolls it into view. Most methods are synchronized on the pop-up so paint always sees a
 * finished layout; the progress pair takes the lock only to update its flag. All sizes come from
 * ChatCanvas's shared measuring font and screen bounds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A pop-up over the screen: a menu of entries or, without entries, a dialog with a wrapped message.
public final class MenuScreen {
    /**
     * Pixels kept between the frame and the text on each side, and also between an entry's text
     * and its right-aligned extra.
     */
    private static final int PAD = 4;

    public int type;
    public String title;
    public int returnState;
    /**
     * Index into entries of the highlighted row; it has no meaning while the pop-up is a dialog.
     */
    public int selectedIndex = 0;
    /**
     * Pixel size from layout; paint centres the box using these.
     */
    public int width;
    public int height;
    // full dialog text, lines joined with '\n'
    public String message = null;

    private ChatCanvas canvas;
    private Vector entries = new Vector();
    private Vector lines = new Vector(); // message wrapped to the dialog width
    /**
     * Font height plus 2, set by layout and used as the height of every row.
     */
    private int lineHeight;
    /**
     * Rows shown at once: at most the number of rows, and at least 1 unless there are no rows at
     * all.
     */
    private int visibleRows;
    private int top = 0; // first row shown
    private int progress = 0; // 1 started, 2 stopped

    /**
     * One menu row. extra is drawn right-aligned after the text, and tag is returned unchanged by
     * getTag.
     */
    private static final class Entry {
        int id;
        String text; // null for a separator
        byte type; // 2 = disabled
        String extra;
        int tag;

        Entry(int id, String text, byte type, String extra, int tag) {
            this.id = id;
            this.text = text;
            this.type = type;
            this.extra = extra;
            this.tag = tag;
        }
    }

    public MenuScreen(ChatCanvas canvas, int type, String title, int returnState) {
        this.canvas = canvas;
        this.type = type;
        this.title = title;
        this.returnState = returnState;
        layout();
    }

    public synchronized void addMenuEntry(int id, String text, byte type, String extra, int tag) {
        entries.addElement(new Entry(id, text, type, extra, tag));
        entriesChanged();
    }

    /**
     * index must already exist, because Vector.setElementAt throws ArrayIndexOutOfBoundsException
     * otherwise. The entry count does not change.
     */
    public synchronized void setMenuEntry(int index, int id, String text, byte type, String extra, int tag) {
        entries.setElementAt(new Entry(id, text, type, extra, tag), index);
        entriesChanged();
    }

    /**
     * Later entries shift down one place, but selectedIndex keeps its number, so the highlight may
     * now fall on a different entry. position may equal size() to append.
     */
    public synchronized void addInputItem(int id, int position, String text, byte type) {
        entries.insertElementAt(new Entry(id, text, type, null, -1), position);
        entriesChanged();
    }

    /**
     * Returns null for an index past the end, and also for a separator, whose text is null.
     */
    public synchronized String getText(int i) {
        return i < entries.size() ? entry(i).text : null;
    }

    public synchronized int getTag(int i) {
        return i >= 0 && i < entries.size() ? entry(i).tag : -1;
    }

    public synchronized int getId(int i) {
        return i < entries.size() ? entry(i).id : -1;
    }

    // Separators and entries of type 2 can't be chosen; neither can an index past the menu.
    public synchronized boolean isDisabled(int i) {
        return i >= entries.size() || entry(i).text == null || entry(i).type == 2;
    }

    public synchronized int size() {
        return entries.size();
    }

    // the first entry that is not a separator
    public synchronized void resetSelection() {
        // Needs at least one entry, because entry(0) throws on an empty menu. For example, with
        // [separator, A, B], move(1) lands on index 1.
        selectedIndex = top = 0;
        if (entry(0).text == null)
            move(1);
    }

    public synchronized void moveUp() {
        move(-1);
    }

    public synchronized void moveDown() {
        move(1);
    }

    public synchronized void setMessage(String text) {
        message = text;
        top = 0;
        layout();
    }

    // Adds text as a new line of the message.
    public synchronized void appendMessage(String text) {
        message = message == null || message.length() == 0 ? text : message + "\n" + text;
        layout();
    }

    /**
     * Sets the flag under the lock, then asks the canvas to redraw.
     */
    public void startProgress() {
        synchronized (this) {
            progress = 1;
        }
        // called outside this object's lock, as the canvas takes its own
        canvas.beginRedraw();
    }

    // Only a started, not yet stopped prompt ends its redraw, so begin and end stay paired.
    public void stopProgress() {
        synchronized (this) {
            if (progress != 1)
                return;
            progress = 2;
        }
        canvas.endRedraw();
    }

    /**
     * Draws only rows top to top + visibleRows - 1. Without entries these are message lines; with
     * entries, a separator is a grey line at mid-height and the selected entry gets an orange
     * band.
     */
    public synchronized void paint(Graphics g) {
        Font font = ChatCanvas.measureGraphics.getFont();
        g.setFont(font);
        int x = (ChatCanvas.screenWidth - width) / 2;
        int y = (ChatCanvas.contentHeight - height) / 2 + ChatCanvas.contentTop;
        // Must equal the titleHeight in layout, because height was computed from it.
        int titleHeight = lineHeight + 2;

        g.setColor(255, 255, 255);
        g.fillRect(x, y, width, height);
        g.setColor(170, 204, 238); // light blue
        g.fillRect(x, y, width, titleHeight);
        g.setColor(0, 0, 0);
        g.drawString(ChatCanvas.truncate(title == null ? "" : title, width - 2 * PAD, g), x + PAD,
                y + (titleHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        // Rows start 2 pixels below the title band. Together with the 3 pixels below the last row,
        // this accounts for the 5 that layout adds to height.
        int rowY = y + titleHeight + 2;
        for (int i = top; i < top + visibleRows; i++, rowY += lineHeight) {
            if (entries.size() == 0) {
                g.setColor(0, 0, 0);
                // layout keeps top + visibleRows within lines.size(), so this index always exists.
                g.drawString((String) lines.elementAt(i), x + PAD, rowY + 1, Graphics.TOP | Graphics.LEFT);
                continue;
            }
            Entry e = entry(i);
            if (e.text == null) {
                g.setColor(160, 160, 160);
                g.drawLine(x + PAD, rowY + lineHeight / 2, x + width - PAD - 1, rowY + lineHeight / 2);
                continue;
            }
            if (i == selectedIndex) {
                g.setColor(248, 179, 48); // orange
                g.fillRect(x + 2, rowY, width - 4, lineHeight);
            }
            // Entries of type 2 are drawn grey, all others black.
            g.setColor(e.type == 2 ? 0x969696 : 0);
            // Room is reserved for the extra plus a gap. For example, an extra 20 pixels wide
            // leaves the text width - 8 - 24 pixels before it is truncated.
            int extraWidth = e.extra == null ? 0 : font.stringWidth(e.extra) + PAD;
            g.drawString(ChatCanvas.truncate(e.text, width - 2 * PAD - extraWidth, g), x + PAD, rowY + 1,
                    Graphics.TOP | Graphics.LEFT);
            if (e.extra != null)
                g.drawString(e.extra, x + width - PAD, rowY + 1, Graphics.TOP | Graphics.RIGHT);
        }

        g.setColor(51, 85, 153); // dark blue frame
        g.drawRect(x, y, width - 1, height - 1);
        // This line divides the title band from the rows.
        g.drawLine(x, y + titleHeight, x + width - 1, y + titleHeight);
    }

    private Entry entry(int i) {
        return (Entry) entries.elementAt(i);
    }

    /**
     * Runs after every entry change. selectedIndex is always below the entry count here, because
     * entries are only added, inserted or replaced, never removed.
     */
    private void entriesChanged() {
        layout();
        if (entry(selectedIndex).text == null)
            resetSelection();
        else
            scrollToSelection();
    }

    // A menu's selection moves, wrapping round and skipping separators; a dialog's text scrolls.
    private void move(int step) {
        // In a dialog, top stays within 0 to lines.size() - visibleRows. For example, with 10
        // lines and 4 visible rows, top can be at most 6.
        int n = entries.size();
        if (n == 0) {
            top = Math.max(0, Math.min(top + step, lines.size() - visibleRows));
            return;
        }
        // k caps the search at n steps, so a menu made only of separators leaves selectedIndex
        // unchanged instead of looping forever. Stepping back from 0 in a menu of 3 gives (0 - 1 +
        // 3) % 3 = 2, the last entry.
        for (int i = selectedIndex, k = 0; k < n; k++) {
            i = (i + step + n) % n;
            if (entry(i).text != null) {
                selectedIndex = i;
                break;
            }
        }
        scrollToSelection();
    }

    // layout keeps top within the rows, so this only brings the selection into view
    private void scrollToSelection() {
        if (selectedIndex < top)
            top = selectedIndex;
        // For example, with 5 visible rows and top 0, selecting index 7 sets top to 3, so rows 3
        // to 7 show.
        if (selectedIndex >= top + visibleRows)
            top = selectedIndex - visibleRows + 1;
    }

    // Sizes the pop-up to its title and rows, within the content area less the 3-pixel shadow.
    private void layout() {
        Font font = ChatCanvas.measureGraphics.getFont();
        lineHeight = font.getHeight() + 2;
        int titleHeight = lineHeight + 2;
        int maxWidth = ChatCanvas.screenWidth - 6;
        int maxHeight = ChatCanvas.contentHeight - 6;
        // The title width is the starting minimum for both kinds of pop-up.
        int w = font.stringWidth(title == null ? "" : title);
        if (entries.size() > 0) {
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entry(i);
                if (e.text != null)
                    w = Math.max(w, font.stringWidth(e.text) + (e.extra == null ? 0 : font.stringWidth(e.extra) + PAD));
            }
            // A menu is as wide as its widest title or entry (text plus extra plus gap), plus
            // padding on both sides, capped at maxWidth.
            w = Math.min(w + 2 * PAD, maxWidth);
        } else {
            // A dialog is at least half the screen width.
            w = Math.max(w + 2 * PAD, ChatCanvas.screenWidth / 2);
            if (message != null) {
                // Wrapping at unlimited width splits only at '\n', so this measures each explicit
                // line at its full length.
                Vector whole = wrap(message, Integer.MAX_VALUE, font);
                for (int i = 0; i < whole.size(); i++)
                    w = Math.max(w, font.stringWidth((String) whole.elementAt(i)) + 2 * PAD);
            }
            w = Math.min(w, maxWidth);
            // The text is wrapped again at the final inner width; these are the rows that paint
            // and move use.
            lines = message == null ? new Vector() : wrap(message, w - 2 * PAD, font);
        }
        int rows = entries.size() > 0 ? entries.size() : lines.size();
        // This counts how many rows fit below the title. For example, with contentHeight 200,
        // lineHeight 16 and titleHeight 18: (194 - 18 - 5) / 16 = 10 rows.
        visibleRows = Math.min(rows, Math.max(1, (maxHeight - titleHeight - 5) / lineHeight));
        width = w;
        height = titleHeight + visibleRows * lineHeight + 5;
        // Fewer rows or a taller box can leave top too far down, so it is pulled back to the last
        // full page.
        if (top > rows - visibleRows)
            top = Math.max(0, rows - visibleRows);
    }

    // Breaks each line of text at spaces (or mid-word) to fit maxWidth.
    static Vector wrap(String text, int maxWidth, Font font) {
        Vector out = new Vector();
        int start = 0;
        // The loop runs while start <= length, so empty text gives one empty line and a trailing
        // '\n' gives a trailing empty line.
        while (start <= text.length()) {
            int nl = text.indexOf('\n', start);
            if (nl == -1)
                nl = text.length();
            String para = text.substring(start, nl);
            // A single character is always kept as a line, even when it is wider than maxWidth, so
            // the loop always makes progress.
            while (para.length() > 1 && font.stringWidth(para) > maxWidth) {
                int end = 1;
                // end becomes the length of the longest prefix that fits, and is always at least
                // 1.
                while (end < para.length() && font.stringWidth(para.substring(0, end + 1)) <= maxWidth)
                    end++;
                // The search includes index end, so a space just after the fitting prefix is used.
                // A space at index 0 is ignored, and the cut then falls mid-word. For example, if
                // "hello w" fits in "hello world", end is 7, the space is at 5, and "hello" is
                // emitted.
                int space = para.lastIndexOf(' ', end);
                int cut = space > 0 ? space : end;
                out.addElement(para.substring(0, cut));
                // trim drops the space where the cut was made, plus any other leading or trailing
                // spaces.
                para = para.substring(cut).trim();
            }
            out.addElement(para);
            start = nl + 1;
        }
        return out;
    }
}
