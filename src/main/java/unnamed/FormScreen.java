/*
 * Builds and paints a scrollable form for one screen kind, made of label rows, plain and masked
 * input boxes, separators, buttons and checkbox lines. The constructor fills the items Vector for
 * the kind, word-wrapping long text into several label rows and long option text into several
 * toggle rows. It then measures from the top how many items fit below the header and picks the
 * first focused item. selectNext, selectPrevious, scrollUp and scrollDown move selectedIndex and
 * the visible window topIndex..bottomIndex and set drawMode, which paint reads to draw either
 * downward from topIndex or upward from bottomIndex. fitItem and the draw methods use the same
 * static row heights, so layout and painting agree.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormScreen {
    /**
     * Row heights are static and are reset from the measuring font by every constructor call, so
     * all instances share the values set by the most recent form.
     */
    public static int headerHeight;
    public static int buttonHeight;
    /**
     * Pixel height of a type-4 separator row, used by fitItem and by both paint directions; a
     * separator draws nothing and only adds vertical space.
     */
    public static int separatorHeight = 3;
    public static int labelHeight;
    public static int inputHeight;
    public static int lineHeight;
    /**
     * Left x of labels and input boxes; buttons and toggle rows start at margin + 2, and toggle
     * text is indented a further margin + 12.
     */
    public static int margin = 4;
    /**
     * Wrap width for wrapText, taken from the screen width when the form is created; wrapOption
     * narrows it by another 19 + margin to leave room for the checkbox.
     */
    private int contentWidth = ChatCanvas.screenWidth - 6;
    /**
     * Input boxes are 20 pixels narrower than the wrap width, and their text is truncated to
     * inputWidth - 6.
     */
    private int inputWidth = contentWidth-20;

    private ChatCanvas parent;
    // item types: 0 input, 1 password input, 2 label, 4 separator, 5 button, 6 toggle line
    private Vector items = new Vector();

    public String title; // screen title for the header
    /**
     * Selects the item layout in the constructor, the initial focus rule, and whether paint draws
     * the centered background icon (kind 42 only).
     */
    public int kind; // screen type

    /**
     * Index into items of the focused row; paint highlights the row whose index equals it, and
     * setSelectedIndex also nudges the visible window.
     */
    public int selectedIndex = 0;

    /**
     * First item drawn by paintFromTop; navigation keeps it in step with bottomIndex.
     */
    private int topIndex = 0;
    /**
     * Last item of the visible window and the starting item for paintFromBottom; it may point at
     * an item that is only partly on screen.
     */
    private int bottomIndex = 0;
    /**
     * Written by the navigation methods and read only by paint to choose the drawing direction.
     */
    private int drawMode = 0; // 0=from top, 1=from bottom

    /**
     * paramString is read only by some kinds: it prefills the input for kinds 4 and 34, is the
     * whole text for the plain-text kinds, is put into sentences for kind 8, and is compared with
     * "MSN" for kind 22. The plain-text kinds and kind 22 call methods on it, so they need it
     * non-null.
     */
    public FormScreen(ChatCanvas parent, String title, int kind, String paramString) {
        // save variables
        this.parent = parent;
        this.title = title;
        this.kind = kind;

        // initial heights
        headerHeight = buttonHeight = inputHeight = lineHeight = labelHeight = ChatCanvas.measureGraphics.getFont().getHeight()+2;
        // Buttons get 2 more pixels than the other rows, so a font height of 12 gives 16.
        buttonHeight = ChatCanvas.measureGraphics.getFont().getHeight()+4;

        // Cursor into paramString for the newline-splitting loop of the plain-text kinds.
        int qidx;
        int pos;

        // prepare items
        switch (this.kind) {
            // Each wrapText call becomes one or more label rows, and a type-4 item adds a
            // separator between the version lines and the longer text.
            case 1: // about screen
                wrapText("Ver: " + Main.version);
                wrapText("Web: www.mig33.com");
                wrapText("Wap: wap.mig33.com");
                items.addElement(new FormItem(this, false, null, 4, null));
                wrapText("Matur suwun wes dunlud Aplikasi Mig33 saking (wap.modder.example) Aplikasi iki di gawe kanggo kommunitas kampungchat, di edit deneng : b.b (budi).");
                break;
            // Only buttons can take focus here, so the default focus rule skips the wrapped
            // heading rows and lands on the first button.
            case 3:
                wrapText("Tipe Kontak:");
                items.addElement(new FormItem(this, false, null, 5, "mig33"));
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "Nomer Telpon"));
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "MSN"));
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "Yahoo!"));
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "AIM"));
                break;
            case 4:
                // Kind 4 prefills the username field with paramString; the wrapOption row carries
                // the key passed as its third argument.
                addInputField("mig33 Username", paramString);
                wrapOption("Nganggo Nomer tlp", false, "Golek Nomer");
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "Terus"));
                break;
            case 5:
                wrapText("Jeneng Mu");
                wrapText(ServerLink.credentials[0]);
                items.addElement(new FormItem(this, false, null, 4, null));
                wrapText("Kunci Lawas");
                // This input is added directly, without addInputField, so the wrapped text above
                // it serves as its caption and no separator follows it.
                items.addElement(new FormItem(this, false, null, 0, "Kunci"));
                items.addElement(new FormItem(this, false, null, 4, null));
                addInputField("Kunci Anyar", null);
                items.addElement(new FormItem(this, false, null, 5, "Benak'ke"));
                break;
            case 8:
                // paramString is concatenated into the text, so a null value shows up as the word
                // "null" rather than throwing.
                wrapText(paramString + " wis nambah kowe neng daftar kontake.");
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "Huk-uh"));
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "Tolak"));
                items.addElement(new FormItem(this, false, null, 4, null));
                wrapOption("Nambah"+paramString+" neng kontakku.", true, "Nambah neng Kontak");
                wrapOption("Andom Nomer Telpon"+paramString, false, "Golek Nomer");
                break;
            case 9:
                addInputField("Tampilan Jeneng", null);
                addInputField("mig33 Username", null);
                addInputField("Nomer Telpon", null);
                addInputField("Jeneng MSN", null);
                addInputField("Yahoo! ID", null);
                addInputField("Jeneng Mu AIM", null);
                items.addElement(new FormItem(this, false, null, 5, "Benak'ke"));
                break;
            case 11:
                addInputField("Jeneng Medan Anyar", null);
                items.addElement(new FormItem(this, false, null, 5, "Gawe"));
                items.addElement(new FormItem(this, false, null, 5, "Tulung?"));
                break;
            case 12:
            case 18:
            case 26:
            case 28:
            case 35:
            case 36:
            case 37:
            case 39:
                // plain text, empty lines become separators
                for (qidx = 0; qidx < paramString.length(); qidx = pos + 1) {
                    // qidx advances to one past each newline found; with no newline left, the
                    // remainder is wrapped and the loop stops.
                    pos = paramString.indexOf("\n", qidx);
                    if (pos == -1) {
                        wrapText(paramString.substring(qidx, paramString.length()));
                        break;
                    } else {
                        if (paramString.substring(qidx, pos) == null || paramString.substring(qidx, pos).length() == 0) {
                            items.addElement(new FormItem(this, false, null, 4, null));
                        } else {
                            wrapText(paramString.substring(qidx, pos));
                        }
                    }
                }
                break;
            case 13:
                // Both fields are prefilled from the stored connection settings, so the user edits
                // the current server and port rather than retyping them.
                addInputField("Server", ConnectionSettings.host);
                addInputField("Port", ConnectionSettings.port);
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "Nyambung"));
                break;
            case 14:
                wrapText("Nickmu lan passwordmu sedhela meneh dikirim ning hapemu.");
                items.addElement(new FormItem(this, false, null, 4, null));
                addInputField("Nomer Telpon", ChatCanvas.ownNumber);
                items.addElement(new FormItem(this, false, null, 5, "Terus"));
                break;
            case 15: // login
                addInputField("Jeneng Mu", null);
                // The login screen builds its password caption and masked input by hand, because
                // addInputField always creates a plain type-0 input.
                items.addElement(new FormItem(this, false, null, 2, "Kunci"));
                items.addElement(new FormItem(this, false, null, 1, "Kunci"));
                // Option rows start checked when the stored option equals 1; the same applies to
                // the three service options below.
                wrapOption("Simpen Kunci", ChatCanvas.loadOption(1)==1, "Simpen Kunci");
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "Mlebu"));
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "Daftar"));
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "Nek lali Kunci"));
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "Tipe Koneksi"));
                items.addElement(new FormItem(this, false, null, 4, null));
                wrapText("Nyambung Neng");
                wrapOption("MSN", ChatCanvas.loadOption(4)==1, "MSN");
                wrapOption("Yahoo!", ChatCanvas.loadOption(5)==1, "Yahoo!");
                wrapOption("AIM", ChatCanvas.loadOption(7)==1, "AIM");
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 4, null));
                wrapOption("Nampilke Kontak Modyar", ChatCanvas.loadOption(6)==1, "Nampilke Kontak Modyar");
                break;
            case 17:
                addInputField("Nomer Tujuan", null);
                addInputField("Nomer Aslimu", null);
                items.addElement(new FormItem(this, false, null, 5, "Telpon Sakiki"));
                items.addElement(new FormItem(this, false, null, 5, "Tulung?"));
                break;
            case 20:
                // The body text is whatever ChatCanvas.balanceText holds when the form is built,
                // and it is wrapped like any other text.
                wrapText(ChatCanvas.balanceText);
                items.addElement(new FormItem(this, false, null, 5, "Isi"));
                items.addElement(new FormItem(this, false, null, 5, "Kirim Duit"));
                break;
            case 22:
                items.addElement(new FormItem(this, false, null, 2, "Jeneng Mu"));
                // The example hint row is added only when paramString is "MSN", so the items
                // between the caption and the input vary with the service.
                if (paramString.equals("MSN")) {
                    wrapText("(e.g. user@mail.com)");
                }
                items.addElement(new FormItem(this, false, null, 0, "Jeneng Mu"));
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 2, "Kunci"));
                items.addElement(new FormItem(this, false, null, 1, "Kunci"));
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "Simpen"));
                break;
            case 23:
                wrapText("Ngajak koncomu nggabung mig33. Oleh bonus kredit nek bocahmu ngaktifke akun.");
                items.addElement(new FormItem(this, false, null, 4, null));
                addInputField("Nomer Telpon", null);
                addInputField("Jeneng Mu", null);
                items.addElement(new FormItem(this, false, null, 5, "Ngajak Konco"));
                break;
            case 25:
                wrapText("Di isi Karo:");
                items.addElement(new FormItem(this, false, null, 5, "Kartu Kredit"));
                items.addElement(new FormItem(this, false, null, 5, "Vocer/opo Kartu"));
                items.addElement(new FormItem(this, false, null, 5, "Kirim Duit"));
                break;
            case 27:
                addInputField("Nomer", null);
                items.addElement(new FormItem(this, false, null, 5, "Isi"));
                items.addElement(new FormItem(this, false, null, 5, "Tulung?"));
                break;
            case 29:
                addInputField("Jeneng Kartu Kredit", null);
                addInputField("Nomer Kartu Kredit", null);
                addInputField("Expiry Date (MMYY)", null);
                addInputField("Verification N0. (CVN)", null);
                items.addElement(new FormItem(this, false, null, 5, "Isi AUD$10"));
                items.addElement(new FormItem(this, false, null, 5, "Isi AUD$20"));
                items.addElement(new FormItem(this, false, null, 5, "Isi AUD$50"));
                // The info text is optional: when ChatCanvas.infoText is null, no rows are added
                // between the top-up buttons and the last button.
                if (ChatCanvas.infoText != null) {
                    wrapText(ChatCanvas.infoText);
                }
                items.addElement(new FormItem(this, false, null, 5, "Tulung?"));
                break;
            case 30:
                addInputField("Jeneng Mu", null);
                addInputField("Kunci", null);
                items.addElement(new FormItem(this, false, null, 2, "Nomer Telpon"));
                items.addElement(new FormItem(this, false, null, 2, "(+ Kode Negara)"));
                items.addElement(new FormItem(this, false, null, 0, "Nomer Telpon"));
                items.addElement(new FormItem(this, false, null, 4, null));
                // This option starts checked and wraps over as many toggle rows as its text needs,
                // with the checkbox only on the first row.
                wrapOption("Aku setuju syarat-syarate Mbah Dukun. b.b (wap.modder.example)", true, "TC");
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "Sampek'ne"));
                items.addElement(new FormItem(this, false, null, 5, "Tulung?"));
                break;
            case 34:
                addInputField("Jeneng Medan", paramString);
                items.addElement(new FormItem(this, false, null, 5, "Golek-golek"));
                items.addElement(new FormItem(this, false, null, 5, "Tulung?"));
                break;
            case 38:
                addInputField("Jeneng seng Nompo", null);
                // The caption of the second field comes from ChatCanvas.amountLabel at build time
                // rather than from a fixed string.
                addInputField(ChatCanvas.amountLabel, null);
                if (ChatCanvas.infoText != null) {
                    wrapText(ChatCanvas.infoText);
                }
                items.addElement(new FormItem(this, false, null, 5, "Sampek'ne"));
                items.addElement(new FormItem(this, false, null, 5, "Tulung?"));
                break;
            case 40:
                wrapText("Iki nomer hapemu. Gantino nek salah. ");
                items.addElement(new FormItem(this, false, null, 4, null));
                addInputField("Nomer Telpon", ChatCanvas.ownNumber);
                items.addElement(new FormItem(this, false, null, 5, "Terus"));
                break;
            case 41:
                wrapText("Lebokke kodemu ben iso ngebel, kirim SMS lan nmapa bonus sing jasjus!");
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "Lebok'ke Kode"));
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "Kirim Kode"));
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "Eleng'ke kapan-kapan"));
                break;
            case 42: // connection type selector
                wrapText("Pilih tipe koneksimu neng ngisor iki. Nek kowe gak mudeng, pilih TCP ndhisik.");
                items.addElement(new FormItem(this, false, null, 5, "TCP"));
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "HTTP"));
                items.addElement(new FormItem(this, false, null, 4, null));
                items.addElement(new FormItem(this, false, null, 5, "Manual"));
                break;
            case 43: // connection test succeeded
                // The message names TCP when Main.connectionMode equals Main.tcpMode, and HTTP for
                // any other mode.
                wrapText("Connection test using "+(Main.connectionMode == Main.tcpMode ? "TCP" : "HTTP")+" kanthi sukses. Monggo milih:");
                items.addElement(new FormItem(this, false, null, 5, "Mlebu"));
                wrapText("Utowo");
                items.addElement(new FormItem(this, false, null, 5, "Pendaftaran"));
                items.addElement(new FormItem(this, false, null, 4, null));
                break;
            // An unlisted kind adds no items.
            default:
                break;
        }

        // calculate where to start painting
        topIndex = 0;
        // Fills the space below the header from item 0 downward with fitItem until an item no
        // longer fits. For example, with a screen 200 high and a header of 14, 186 pixels remain;
        // twelve 15-pixel labels leave 6, and a following 18-pixel button drives the value to -12,
        // so the loop stops at that button.
        int pixelsLeft = ChatCanvas.screenHeight - headerHeight;
        int idx = 0;
        while (idx < items.size()) {
            pixelsLeft = fitItem(idx, pixelsLeft);
            if (pixelsLeft >= 0) {
                ++idx;
            } else {
                break;
            }
        }
        // When an item overflowed, idx is that partly visible item and counts as the last painted
        // one; when everything fit, idx equals the item count, so the last real item is idx - 1.
        bottomIndex = pixelsLeft < 0 ? idx : idx - 1; // last painted item

        // pick the initially focused item
        int focusIndex = 0;
        // Text-only kinds focus the top row since nothing there is editable, kinds 15 and 40 focus
        // their first button, and all other kinds focus the first input, masked input or button.
        switch (this.kind) {
            case 1:
            case 12:
            case 18:
            case 26:
            case 28:
            case 35:
            case 36:
            case 37:
            case 39:
                focusIndex = topIndex;
                break;
            case 15:
            case 40:
                // This scan has no bound check; kinds 15 and 40 both add a button, which ends it.
                while (getItemType(focusIndex) != 5) {
                    ++focusIndex;
                }
                break;
            default:
                while (getItemType(focusIndex) != 5
                        && getItemType(focusIndex) != 0
                        && getItemType(focusIndex) != 1
                        && focusIndex < items.size()) {
                    ++focusIndex;
                }
                break;
        }

        // Goes through setSelectedIndex, so a focus target past bottomIndex also shifts the
        // window.
        setSelectedIndex(focusIndex);
    }

    /**
     * Adds three items: a caption row, a plain type-0 input holding content with the same title as
     * its label, and a separator. setCredentials finds inputs by that label text.
     */
    private void addInputField(String title, String content) {
        items.addElement(new FormItem(this, false, null, 2, title));
        items.addElement(new FormItem(this, false, content, 0, title));
        items.addElement(new FormItem(this, false, null, 4, null));
    }

    /**
     * Treats every row as a label row (labelHeight + 1) to decide whether the list overflows. If
     * it does, and the last item is not already the bottom, the window moves one item down.
     * drawMode 1 then anchors the bottom item at the screen's lower edge.
     */
    public void scrollDown() {
        synchronized (this) {
            if (bottomIndex > itemCount() - 1) { // sanity check
                return;
            }
            int pixelsLeft = ChatCanvas.screenHeight - headerHeight - (itemCount()) * (labelHeight + 1);
            if (pixelsLeft < 0) {
                if (bottomIndex != itemCount() -1) {
                    ++bottomIndex;
                    ++topIndex;
                }
                drawMode = 1; // for sticky display
            }
        }
    }

    /**
     * Moves focus to the next item that can take it: an input, a masked input, a button, or the
     * first row of a toggle option. Separators, labels and toggle continuation rows are skipped,
     * and nothing changes when no such item follows.
     */
    public void selectNext() {
        synchronized (this) {
            if (selectedIndex >= itemCount() - 1) { // sanity check
                return;
            }
            int next = selectedIndex + 1;
            // skip item(s) that cannot take focus
            while (next <= itemCount() - 1 && (
                    getItemType(next) != 0 && getItemType(next) != 1 &&
                            getItemType(next) != 5
                        && !(getItemType(next) == 6 && isLineStart(next)))) {
                ++next;
            }
            if (next > itemCount() - 1) { // didn't find anything
                return;
            }
            // When the target is at or past the current bottom, the window is rebuilt so that the
            // target and its continuation rows form the new bottom. Otherwise only the focus
            // moves.
            if (next >= bottomIndex) {
                setSelectedIndex(next);
                int nextHold = next;
                if (getItemType(next) == 6) {
                    // include the continuation lines of a wrapped toggle item
                    while (++next <= itemCount() - 1 && getItemType(next) == 6 && !isLineStart(next)) {
                        ++nextHold;
                    }
                }
                bottomIndex = nextHold;

                // count backwards to see what still fits
                int idx = bottomIndex;
                int pixelsLeft = ChatCanvas.screenHeight - headerHeight;
                while (idx >= 0) {
                    pixelsLeft = fitItem(idx, pixelsLeft);
                    if (pixelsLeft >= 0) {
                        idx--;
                    } else {
                        break;
                    }
                }

                // adjust the starting index
                if (pixelsLeft > 0) {
                    topIndex = idx + 1;
                    drawMode = 0; // draw from top if room
                } else {
                    topIndex = idx;
                    drawMode = 1; // draw from bottom if not
                }
            } else {
                setSelectedIndex(next);
            }
        }
    }

    /**
     * Re-measures the whole list from item 0, not from topIndex, to decide whether it overflows
     * the screen. Only then, and only if not already at the top, is the window moved up one item
     * and drawMode set to draw from the top.
     */
    public void scrollUp() {
        synchronized (this) {
            if (topIndex < 0) { // sanity check
                return;
            }
            int pixelsLeft = ChatCanvas.screenHeight - headerHeight;
            int idx = 0;
            while (idx < itemCount()) {
                pixelsLeft = fitItem(idx, pixelsLeft);
                if (pixelsLeft >= 0) {
                    ++idx;
                } else {
                    break;
                }
            }
            if (pixelsLeft < 0) {
                if (topIndex > 0) {
                    --bottomIndex;
                    --topIndex;
                }
                drawMode = 0; // for sticky display from the top
            }
        }
    }

    /**
     * Scans backward past separators, labels and toggle continuation rows. The scan stops at index
     * 1, and a result of 0 is ignored, so this method never selects item 0.
     */
    public void selectPrevious() {
        synchronized (this) {
            if (selectedIndex <= 0) { // sanity check
                return;
            }
            int next = selectedIndex - 1;
            while (next > 0 && (getItemType(next) == 4 || getItemType(next) == 2 ||
                    (getItemType(next) == 6 && !isLineStart(next)))) {
                --next;
            }
            if (next > 0) {
                setSelectedIndex(next);
                // Widens the target upward over the captions and separators directly above it. For
                // an input at 4 with its caption at 3, next becomes 3, so scrolling up also brings
                // the caption into view.
                while (next-1 >= 0 && (getItemType(next-1) == 4 || getItemType(next-1) == 2)) {
                    --next;
                }

                // if the item has been moved off the screen
                if (next <= topIndex) {
                    topIndex = next;
                    int pixelsLeft = ChatCanvas.screenHeight - headerHeight;
                    int idx = topIndex;
                    while (idx < itemCount()) {
                        pixelsLeft = fitItem(idx, pixelsLeft);
                        if (pixelsLeft >= 0) {
                            ++idx;
                        } else {
                            break;
                        }
                    }

                    bottomIndex = idx;
                    drawMode = 0;
                }
            }
        }
    }

    /**
     * Returns pixelsLeft minus the painted height of the item, matching what the draw methods
     * return for each type. For example, 100 pixels minus a button with buttonHeight 16 leaves 82.
     * Type 3 and any unknown type return 0 whatever pixelsLeft was.
     */
    private int fitItem(int itemPos, int pixelsLeft) {
        switch (getItemType(itemPos)) {
            case 0:
            case 1:
                return pixelsLeft - (inputHeight + 2);
            case 2:
                return pixelsLeft - (labelHeight + 1);
            case 4:
                return pixelsLeft - separatorHeight;
            case 5:
                return pixelsLeft - (buttonHeight + 2);
            case 6:
                return pixelsLeft - (lineHeight + 2);
            default:
                return 0;
        }
    }

    // fill in the user name and password fields
    public synchronized void setCredentials(String username, String password) {
        // focusIndex stays -1 until an empty username or password value is seen; the username is
        // preferred because the password only claims focus when it is still unset.
        int focusIndex = -1;
        for (int idx = 0; idx < itemCount(); idx++) {
            if (getItemType(idx) == 0
                    || getItemType(idx) == 1) {
                // Inputs are matched by their exact label text, and each match is replaced by a
                // new item, so any earlier value in that row is overwritten. The username row is
                // plain, and the password row is always rebuilt as a masked type-1 input.
                if (getLabel(idx).equals("Jeneng Mu")) {
                    items.setElementAt(new FormItem(this, false, username, 0, "Jeneng Mu"), idx);
                    if (username == null || username.length() == 0) {
                        focusIndex = idx;
                    }
                } else if (getLabel(idx).equals("Kunci")) {
                    items.setElementAt(new FormItem(this, false, password, 1, "Kunci"), idx);
                    if ((password == null || password.length() == 0) && focusIndex == -1) {
                        focusIndex = idx;
                    }
                }
            } else if (getItemType(idx) == 5) {
                // The chosen focus is applied when a button is reached after the fields, and again
                // at every later button with the same index. If no button follows the fields,
                // focus does not move.
                if (focusIndex != -1) {
                    setSelectedIndex(focusIndex);
                }
            }
        }
    }

    /**
     * These accessors lock the form like the navigation methods, so key handling and painting see
     * one consistent Vector. An index outside 0..itemCount()-1 makes elementAt throw.
     */
    public synchronized int itemCount() {return items.size();}
    public synchronized int getItemType(int index) {return ((FormItem)items.elementAt(index)).type;}
    private synchronized boolean isLineStart(int index) {return ((FormItem)items.elementAt(index)).lineStart;}
    public synchronized boolean isChecked(int index) {return ((FormItem)items.elementAt(index)).checked;}
    /**
     * Each row of a wrapped option holds its own checked flag. paint shows the checkbox only on
     * the first row, so that row's flag is the one displayed.
     */
    public synchronized void setChecked(int index, boolean value) {((FormItem)items.elementAt(index)).checked = value;}
    public synchronized void setValue(int index, String value) {((FormItem)items.elementAt(index)).value = value;}
    public synchronized String getValue(int index) {return ((FormItem)items.elementAt(index)).value;}
    public synchronized String getLabel(int index) {return ((FormItem)items.elementAt(index)).label;}

    /**
     * Clears the whole screen to white on every call, so anything not redrawn below disappears.
     */
    public synchronized void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // clear background
        g.setColor(255,255,255);
        g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);

        // draw background image
        if(kind == 42) {
            Image icon = ChatCanvas.getIcon(40);
            // Centers the icon horizontally and within the area under the header; for a screen 176
            // wide and an icon 40 wide, x is (176 - 40) / 2 = 68.
            g.drawImage(icon, (ChatCanvas.screenWidth-icon.getWidth())/2,
                    headerHeight+1+(ChatCanvas.screenHeight-headerHeight+1-icon.getHeight())/2, Graphics.TOP
                    | Graphics.LEFT);
        }

        // draw items, bottom or top sticky
        if (drawMode == 0) {
            // drawMode 0 draws down from topIndex, and drawMode 1 draws up from bottomIndex.
            paintFromTop(g);
        } else {
            paintFromBottom(g);
        }
    }

    /**
     * Starts just below the header and adds each item's returned height until y passes the screen
     * height or the items run out. The last drawn item may extend past the bottom edge.
     */
    private void paintFromTop(Graphics g) {
        int pixelsUsed = headerHeight, idx, itemType;
        for (idx = topIndex; pixelsUsed <= ChatCanvas.screenHeight && idx <= itemCount() - 1; idx++) {
            itemType = ((FormItem)items.elementAt(idx)).type;
            g.setStrokeStyle(Graphics.SOLID);
            switch (itemType) {
                case 0:
                case 1: // input
                    // The input's top edge is the current y; the returned height advances y to the
                    // next row.
                    pixelsUsed += drawInputField(g, ((FormItem)items.elementAt(idx)).value, pixelsUsed, idx == selectedIndex,
                            itemType == 1);
                    break;
                case 2: // label
                    pixelsUsed += drawLabelRow(g, ((FormItem)items.elementAt(idx)).label, pixelsUsed);
                    break;
                case 4: // separator
                    pixelsUsed += separatorHeight;
                    break;
                case 5: // button
                    pixelsUsed += drawButton(g, ((FormItem)items.elementAt(idx)).label, margin + 2, pixelsUsed, idx == selectedIndex);
                    break;
                case 6: // line select item
                    pixelsUsed += drawToggleItem(g, ((FormItem)items.elementAt(idx)).label, margin + 2, pixelsUsed, idx == selectedIndex, ((FormItem)items.elementAt(idx)).lineStart, ((FormItem)items.elementAt(idx)).checked);
                    break;
            }
        }

        // draw header
        paintHeader(g);

        // arrow up
        if (topIndex > 0) {
            // The up arrow shows whenever items above topIndex are hidden.
            ChatCanvas.drawArrowUp(g, ChatCanvas.screenWidth - 7, headerHeight + 4);
        }

        // arrow down
        if (pixelsUsed > ChatCanvas.screenHeight) {
            // The down arrow shows only when the drawn items ran past the bottom edge.
            ChatCanvas.drawArrowDown(g, ChatCanvas.screenWidth - 10, ChatCanvas.screenHeight - 7);
        }
    }

    private void paintFromBottom(Graphics g) {
        // The first y is chosen so that a button-height item at bottomIndex ends 2 pixels above
        // the bottom edge. For a screen 200 high with buttonHeight 16, it starts at 200 - 16 - 4 =
        // 180.
        int pixelsUsed = ChatCanvas.screenHeight - buttonHeight - 4, idx, itemType;
        // Draws from bottomIndex toward item 0, moving y up by each drawn item's height, and stops
        // once y is negative or item 0 is done. The header is painted afterwards, over any rows
        // that reached into it.
        for (idx = bottomIndex; pixelsUsed >= 0 && idx >= 0; idx--) {
            itemType = ((FormItem)items.elementAt(idx)).type;
            switch (itemType) {
                case 0:
                case 1: // input
                    pixelsUsed -= drawInputField(g, ((FormItem)items.elementAt(idx)).value, pixelsUsed, idx == selectedIndex,
                            itemType == 1);
                    break;
                case 2: // label
                    pixelsUsed -= drawLabelRow(g, ((FormItem)items.elementAt(idx)).label, pixelsUsed);
                    break;
                case 4: // separator
                    pixelsUsed -= separatorHeight;
                    break;
                case 5: // button
                    pixelsUsed -= drawButton(g, ((FormItem)items.elementAt(idx)).label, margin + 2, pixelsUsed, idx == selectedIndex);
                    break;
                case 6: // line select item
                    pixelsUsed -= drawToggleItem(g, ((FormItem)items.elementAt(idx)).label, margin + 2, pixelsUsed, idx == selectedIndex, ((FormItem)items.elementAt(idx)).lineStart, ((FormItem)items.elementAt(idx)).checked);
                    break;
            }
        }

        // draw header
        paintHeader(g);

        if (pixelsUsed < 0) {
            // arrow up
            if (topIndex >= 0) {
                // Arrows are considered only when the rows ran out of vertical room, and the down
                // arrow is drawn only when the window does not end at the last item.
                ChatCanvas.drawArrowUp(g, ChatCanvas.screenWidth - 7, headerHeight + 4);
            }

            // arrow down
            if (bottomIndex != itemCount() - 1) {
                ChatCanvas.drawArrowDown(g, ChatCanvas.screenWidth - 10, ChatCanvas.screenHeight - 7);
            }
        }
    }

    /**
     * Only the first row of an option gets a checkbox icon. Icons 3 and 4 are used when the row is
     * focused and icons 1 and 2 when it is not, with the higher number of each pair for checked.
     * The text is indented past the icon and centered in lineHeight, and the row returns
     * lineHeight + 2, as fitItem does for type 6.
     */
    private static int drawToggleItem(Graphics g, String text, int offsetX, int pixelsUsed, boolean focused, boolean lineStart, boolean checked) {
        // draw checkbox
        g.setColor(0, 0, 0);
        if (lineStart) {
            g.drawImage(focused ? ChatCanvas.getIcon(checked ? 4 : 3) : ChatCanvas.getIcon(checked ? 2 : 1), offsetX, pixelsUsed + 2, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(text, offsetX + margin + 12, pixelsUsed + lineHeight / 2 - ChatCanvas.getFontHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
        return lineHeight + 2;
    }

    private void paintHeader(Graphics g) {
        // draw background
        g.setColor(170, 204, 238); // light blue
        // Fills the header inset by 2 pixels, centers the title in it, and then outlines both the
        // header box and the whole screen. This runs after the items so that it covers them.
        g.fillRect(2, 2, ChatCanvas.screenWidth - 3, headerHeight - 1);
        g.setColor(0, 0, 0); // black
        g.drawString(title, ChatCanvas.screenWidth / 2, (headerHeight + 2) / 2 - ChatCanvas.getFontHeight(g) / 2, Graphics.HCENTER | Graphics.TOP);
        // outline
        g.drawRect(0, 0, ChatCanvas.screenWidth - 1, headerHeight + 1); // title box
        g.drawRect(0, 0, ChatCanvas.screenWidth - 1, ChatCanvas.screenHeight - 1); // screen box
    }

    /**
     * Draws the text at margin, vertically centered in labelHeight, and returns labelHeight + 1,
     * the same height fitItem subtracts for type 2.
     */
    private static int drawLabelRow(Graphics g, String text, int pixelsUsed) {
        g.setColor(0, 0, 0);
        g.drawString(text, margin, pixelsUsed+labelHeight/2-ChatCanvas.getFontHeight(g)/2, Graphics.TOP|Graphics.LEFT);
        return labelHeight+1;
    }

    private int drawInputField(Graphics g, String value, int pixelsUsed, boolean focused, boolean asStars) {
        // outline
        if (focused) {
            g.setColor(0, 0, 0);
            g.drawRect(margin, pixelsUsed, inputWidth, inputHeight);

            // highlight outline
            g.setColor(229, 151, 0);
            g.drawLine(margin+1, pixelsUsed+1, margin+inputWidth-1, pixelsUsed+1);
            g.setColor(248, 179, 48);
            g.drawLine(margin+1, pixelsUsed+2, margin+inputWidth-1, pixelsUsed+2);
            g.setColor(251, 202, 106);
            g.drawRect(margin+1, pixelsUsed+2, 1, inputHeight-3);
            g.drawRect(margin+inputWidth-2, pixelsUsed+2, 1, inputHeight-3);
            g.setColor(253, 216, 137);
            g.drawLine(margin+1, pixelsUsed+inputHeight-2, margin+inputWidth-1, pixelsUsed+inputHeight-2);
            g.setColor(255, 240, 207);
            g.drawLine(margin+1, pixelsUsed+inputHeight-1, margin+inputWidth-1, pixelsUsed+inputHeight-1);
        } else {
            g.setColor(60,60,60);
            g.drawRect(margin, pixelsUsed, inputWidth, inputHeight);
        }

        // text value
        if(value != null && value.length() > 0) {
            // For masked inputs, each character is replaced with '*', so only the length of the
            // value is visible.
            if(asStars) {
                StringBuffer buffer = new StringBuffer();
                for(int idx = 0; idx < value.length(); ++idx) {
                    buffer.append('*');
                }
                value = buffer.toString();
            }
            g.setColor(0, 0, 0);
            // Text starts 4 pixels inside the box, is truncated to fit inputWidth - 6, and is
            // vertically centered in inputHeight. A null or empty value draws no text.
            g.drawString(ChatCanvas.truncate(value, inputWidth - 6, g), margin + 4, pixelsUsed + inputHeight / 2 - ChatCanvas.getFontHeight(g) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        return inputHeight + 2;
    }

    private int drawButton(Graphics g, String text, int offsetX, int pixelsUsed, boolean focused) {
        // draw button
        int buttonWidth = g.getFont().stringWidth(text) + 10;
        int endY = pixelsUsed + buttonHeight;
        int endX = offsetX + buttonWidth;
        // Light lines on the top and left edges and dark lines on the right and bottom edges give
        // the button a raised look.
        g.setColor(148, 149, 162); // light gray
        g.drawLine(offsetX, endY - 1, offsetX, pixelsUsed + 1);
        g.drawLine(offsetX + 1, pixelsUsed, endX - 1, pixelsUsed);
        g.setColor(90, 91, 100); // dark gray
        g.drawLine(endX, pixelsUsed + 1, endX, endY - 1);
        g.drawLine(endX - 1, endY, offsetX + 1, endY);

        // draw shading
        for(int row = pixelsUsed+1; row <= endY - 1; ++row) {
            // Each interior row is colored by ChatPanel.gradientColor between white and the given
            // light blue, according to the row's place between the top and bottom interior rows.
            int[] gradiant = ChatPanel.gradientColor(255, 255, 255, 188, 212, 246, row, pixelsUsed+1, endY-1);
            g.setColor(gradiant[0], gradiant[1], gradiant[2]);
            g.drawLine(offsetX + 1, row, endX - 1, row);
        }

        // draw selected button
        if (focused) {
            g.setColor(255, 240, 207); // lightest orange
            g.drawLine(offsetX + 1, pixelsUsed + 1, endX - 1, pixelsUsed + 1);
            g.setColor(253, 216, 137); // lighter orange
            g.drawLine(offsetX + 1, pixelsUsed + 2, endX - 1, pixelsUsed + 2);
            g.setColor(251, 202, 106);
            g.drawRect(offsetX + 1, pixelsUsed + 2, 1, endY - pixelsUsed - 3);
            g.drawRect(endX - 2, pixelsUsed + 2, 1, endY - pixelsUsed - 3);
            g.setColor(248, 179, 48); // light orange
            g.drawLine(offsetX + 1, endY - 2, endX - 1, endY - 2);
            g.setColor(229, 151, 0); // dark orange
            g.drawLine(offsetX + 1, endY - 1, endX - 1, endY - 1);
        }

        // draw text
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0, 0, 0);
        g.drawString(text,
                offsetX + 6,
                pixelsUsed + (endY - pixelsUsed - ChatCanvas.getFontHeight(g)) / 2,
                Graphics.TOP | Graphics.LEFT);

        return buttonHeight + 2;
    }

    /**
     * When the target lies outside the window, the window shifts by just one at the far end.
     * Selecting 9 with a window of 0..8 gives 1..9, and selecting 2 with a window of 5..12 gives
     * 2..11.
     */
    public synchronized void setSelectedIndex(int selectedIndex) {
        // keep the visible range around the selected item
        if (selectedIndex > bottomIndex) {
            ++topIndex;
            bottomIndex = selectedIndex;
        } else if (selectedIndex < topIndex) {
            topIndex = selectedIndex;
            --bottomIndex;
        }
        this.selectedIndex = selectedIndex;
    }

    /**
     * Greedy word wrap into type-2 label rows no wider than contentWidth, measured with the
     * measuring font. An empty string adds no rows.
     */
    private synchronized void wrapText(String line) {

        int linePos = 0;
        int lineCount = 0;
        String tempString = "";

        // count amount of words
        if (line.length() > 0) {
            // Counts words as one more than the number of spaces; "a b  c" counts 4, with an empty
            // word between the two spaces. The loop ends when indexOf returns -1 and the increment
            // makes it 0.
            do {
                ++lineCount;
                linePos = line.indexOf(" ", linePos);
            } while (++linePos > 0);
        }
        int currentWord = 0;
        int lastLinePos = 0;
        while (currentWord < lineCount) {
            String word = "";
            // if not last word, get rest of word
            if (currentWord < lineCount - 1) {
                // Every word but the last ends at the next space, and lastLinePos jumps past that
                // space; the last word takes the rest of the string.
                word = line.substring(lastLinePos, line.indexOf(" ", lastLinePos));
                lastLinePos = line.indexOf(" ", lastLinePos);
                lastLinePos = lastLinePos + 1;
            } else { // chop to end of line
                word = line.substring(lastLinePos, line.length());
            }
            // A word joins the current row if the row plus a space and the word still fit.
            // Otherwise the current row is emitted and the word starts a new one, so a word wider
            // than the row stays whole on its own row.
            if (tempString.length() > 0 && ChatCanvas.measureGraphics.getFont().stringWidth(tempString + " " + word) <= contentWidth) {
                tempString = tempString + " " + word;
            } else if (tempString.length() == 0 && ChatCanvas.measureGraphics.getFont().stringWidth(word) <= contentWidth) {
                tempString = tempString + word;
            } else {
                items.addElement(new FormItem(this, false, null, 2, tempString));
                tempString = word;
            }
            // After the last word, the unfinished row is emitted, so any non-empty text ends with
            // at least one row.
            if (++currentWord == lineCount) {
                items.addElement(new FormItem(this, false, null, 2, tempString));
            }
        }
    }

    /**
     * Same word wrap as wrapText, but with rows narrower by 19 + margin for the checkbox. Every
     * row becomes a type-6 item carrying the same checked state and the option key passed as
     * label.
     */
    private synchronized void wrapOption(String line, boolean checked, String label) {

        int linePos = 0;
        int lineCount = 0;
        String tempString = "";
        boolean lineStart = true;

        // count amount of words
        if (line.length() > 0) {
            do {
                ++lineCount;
                linePos = line.indexOf(" ", linePos);
            } while (++linePos > 0);
        }
        int currentWord = 0;
        int lastLinePos = 0;
        while (currentWord < lineCount) {
            String word = "";
            // if not last word, get rest of word
            if (currentWord < lineCount - 1) {
                word = line.substring(lastLinePos, line.indexOf(" ", lastLinePos));
                lastLinePos = line.indexOf(" ", lastLinePos);
                lastLinePos = lastLinePos + 1;
            } else { // chop to end of line
                word = line.substring(lastLinePos, line.length());
            }
            if (tempString.length() > 0 && ChatCanvas.measureGraphics.getFont().stringWidth(tempString + " " + word) <= contentWidth - 19 - margin) {
                tempString = tempString + " " + word;
            } else if (tempString.length() == 0 && ChatCanvas.measureGraphics.getFont().stringWidth(word) <= contentWidth - 19 - margin) {
                tempString = tempString + word;
            } else {
                // Only the first emitted row gets lineStart true, marking the line start that carries
                // the checkbox and can take focus; later rows of the same option are continuation
                // rows.
                items.addElement(new FormItem(this, lineStart, checked, label, 6, tempString));
                lineStart = false;
                tempString = word;
            }
            if (++currentWord == lineCount) {
                // For an option that fits on one row, lineStart is still true here, so that single
                // row carries the checkbox and can take focus.
                items.addElement(new FormItem(this, lineStart, checked, label, 6, tempString));
                lineStart = false;
            }
        }
    }

}
