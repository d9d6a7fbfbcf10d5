/*
 * Runs the user interface of a phone chat client on a single MIDP Canvas. It paints a form, a
 * read-only page or the framed contact list and chat view, lays one popup menu or dialog over it,
 * and turns softkeys and keypad input into requests sent through ServerLink. Two integers steer
 * it: screenState picks the full screen and menuState the popup, where 0 means none; handlers
 * change them and call repaint, and paint then builds the matching FormScreen on demand and
 * rebuilds the softkeys. The static inputMode records what a pending text box or dialog is for, so
 * the next and back handlers can finish the right flow. Small settings sit in one-record
 * RecordStores as decimal text, and a background thread blinks the header while beginRedraw calls
 * outnumber endRedraw calls.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Listens for its own softkeys and also for those it puts on each TextBox, so every command
 * arrives in commandAction; the Runnable side is the header blink loop that the constructor
 * starts.
 */
public final class ChatCanvas extends Canvas
    implements CommandListener, Runnable
{

    /**
     * Sets up in a fixed order: screen metrics and font height first, then the list and chat
     * models, the commands, the fixed popup menus, the server link, the first screen, and last the
     * blink thread.
     */
    public ChatCanvas(Main main)
    {
        midlet = main;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // measureGraphics, a 1x1 offscreen Graphics, measures text before anything is painted.
        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Example: a small font whose baseline sits at 11 gives fontHeight 11, so the header strip
        // is 15 pixels tall, and on a 160-pixel screen contentHeight is 145.
        fontHeight = getFontHeight(measureGraphics);
        contentTop = fontHeight + 4;
        contentHeight = screenHeight - contentTop;
        // chatPanel is handed contactList, so the chat view and the list view share the same list
        // model.
        contactList = new ContactList(this);
        chatPanel = new ChatPanel(this, contactList);
        // Every positive command is Command.OK and every leaving one Command.BACK, all at priority
        // 1; the platform decides where each lands on the softkeys from these types.
        sendCmd = new Command("Kirim", Command.OK, 1);
        menuCmd = new Command("Menu", Command.OK, 1);
        selectCmd = new Command("Pilih", Command.OK, 1);
        editCmd = new Command("Ngedit", Command.OK, 1);
        nextCmd = new Command("Terus", Command.OK, 1);
        doneCmd = new Command("Rampung", Command.OK, 1);
        clearBlockCmd = new Command("Mbuka Blok", Command.OK, 1);
        // blankCmd has a blank label and commandAction ignores it; it only takes up a softkey.
        blankCmd = new Command(" ", Command.OK, 1);
        writeCmd = new Command("Nulis", Command.BACK, 1);
        exitCmd = new Command("Metu", Command.BACK, 1);
        backCmd = new Command("Mbalik", Command.BACK, 1);
        leaveCmd = new Command("Minggat", Command.BACK, 1);
        // Registered before any TextBox exists; showInput and writeCmd register this same listener
        // on every box they create, so one handler serves both.
        setCommandListener(this);
        display = Display.getDisplay(midlet);
        try
        {
            // Key 40 is filled only here. If loading fails the slot stays empty and getIcon(40)
            // returns null, because getIcon never cuts index 40 from the sprite sheet.
            imageCache.put(new Integer(40), Image.createImage("/k.png"));
        }
        catch(Exception _ex) { }
        // Entry 0 of contactMenu is overwritten by menuCmd to enable or disable "Perang" for the
        // highlighted contact, so it must stay first. Entries with null text sit between groups of
        // actions.
        contactMenu = new MenuScreen(this, 1, "Menu", 0);
        contactMenu.addMenuEntry(-1, "Perang", (byte)1, null, -1);
        contactMenu.addMenuEntry(-1, null, (byte)1, null, -1);
        contactMenu.addMenuEntry(-1, "Telpon", (byte)1, null, -1);
        contactMenu.addMenuEntry(-1, "Kirim SMS", (byte)1, null, -1);
        contactMenu.addMenuEntry(-1, "Nambah Kontak", (byte)1, null, -1);
        contactMenu.addMenuEntry(-1, "Ngajak Konco", (byte)1, null, -1);
        contactMenu.addMenuEntry(-1, null, (byte)1, null, -1);
        contactMenu.addMenuEntry(-1, "Duwit Ku", (byte)1, null, -1);
        contactMenu.addMenuEntry(-1, "IM liane", (byte)1, null, -1);
        contactMenu.addMenuEntry(-1, "Ndeloki Detail", (byte)1, null, -1);
        contactMenu.addMenuEntry(-1, "Mbusek Kontak", (byte)1, null, -1);
        contactMenu.addMenuEntry(-1, "Pindah soko Grup", (byte)1, null, -1);
        contactMenu.addMenuEntry(-1, null, (byte)1, null, -1);
        contactMenu.addMenuEntry(-1, "Nambah Grup", (byte)1, null, -1);
        contactMenu.addMenuEntry(-1, "Ngrubah Alasan", (byte)1, null, -1);
        contactMenu.addMenuEntry(-1, "Setingan", (byte)1, null, -1);
        contactMenu.addMenuEntry(-1, "Minggat", (byte)1, null, -1);
        // Entry 0 is rewritten by menuCmd into "Collapse" or "Mbalik" to match the highlighted
        // group, so the order here matters.
        groupMenu = new MenuScreen(this, 2, "Menu", 0);
        groupMenu.addMenuEntry(-1, "Collapse", (byte)1, null, -1);
        groupMenu.addMenuEntry(-1, null, (byte)1, null, -1);
        groupMenu.addMenuEntry(-1, "Telpon", (byte)1, null, -1);
        groupMenu.addMenuEntry(-1, "Kirim SMS", (byte)1, null, -1);
        groupMenu.addMenuEntry(-1, "Nambah Kontak", (byte)1, null, -1);
        groupMenu.addMenuEntry(-1, "Ngajak Konco", (byte)1, null, -1);
        groupMenu.addMenuEntry(-1, null, (byte)1, null, -1);
        groupMenu.addMenuEntry(-1, "Duwit Ku", (byte)1, null, -1);
        groupMenu.addMenuEntry(-1, "IM liane", (byte)1, null, -1);
        groupMenu.addMenuEntry(-1, "Ganti Jeneng Grup", (byte)1, null, -1);
        groupMenu.addMenuEntry(-1, "Mbusek Grup", (byte)1, null, -1);
        groupMenu.addMenuEntry(-1, null, (byte)1, null, -1);
        groupMenu.addMenuEntry(-1, "Nambah Grup", (byte)1, null, -1);
        groupMenu.addMenuEntry(-1, "Ngrubah Alasan", (byte)1, null, -1);
        groupMenu.addMenuEntry(-1, "Setingan", (byte)1, null, -1);
        groupMenu.addMenuEntry(-1, "Minggat", (byte)1, null, -1);
        // Shown for list entries of type 3; its entry 0, "Mbuka Medan Perang", is what the FIRE
        // shortcut in keyPressed selects on such an entry.
        guestMenu = new MenuScreen(this, 10, "Menu", 0);
        guestMenu.addMenuEntry(-1, "Mbuka Medan Perang", (byte)1, null, -1);
        guestMenu.addMenuEntry(-1, null, (byte)1, null, -1);
        guestMenu.addMenuEntry(-1, "Telpon", (byte)1, null, -1);
        guestMenu.addMenuEntry(-1, "Kirim SMS", (byte)1, null, -1);
        guestMenu.addMenuEntry(-1, "Nambah Kontak", (byte)1, null, -1);
        guestMenu.addMenuEntry(-1, "Ngajak Konco", (byte)1, null, -1);
        guestMenu.addMenuEntry(-1, null, (byte)1, null, -1);
        guestMenu.addMenuEntry(-1, "Duwit Ku", (byte)1, null, -1);
        guestMenu.addMenuEntry(-1, "IM liane", (byte)1, null, -1);
        guestMenu.addMenuEntry(-1, null, (byte)1, null, -1);
        guestMenu.addMenuEntry(-1, "Nambah Grup", (byte)1, null, -1);
        guestMenu.addMenuEntry(-1, "Ngrubah Alasan", (byte)1, null, -1);
        guestMenu.addMenuEntry(-1, "Setingan", (byte)1, null, -1);
        guestMenu.addMenuEntry(-1, "Minggat", (byte)1, null, -1);
        // Entry positions are fixed: index 0 ("Simpen Kunci") and 1 ("Musik") are refreshed by
        // their toggles and index 3 ("Current Conn.") by "Setingan", all through setMenuEntry by
        // index. The ON/OFF text reads the stored option, where only the value 1 counts as ON.
        settingsMenu = new MenuScreen(this, 3, "Setingan", 0);
        settingsMenu.addMenuEntry(-1, "Simpen Kunci", (byte)1, loadOption(1) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addMenuEntry(-1, "Musik", (byte)1, loadOption(2) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addMenuEntry(-1, "Blok Musuh", (byte)1, null, -1);
        settingsMenu.addMenuEntry(-1, "Current Conn.", (byte)2, "HTTP", -1);
        settingsMenu.addMenuEntry(-1, "Seng Baurekso", (byte)1, null, -1);
        // The server link is created and started before the first screen is chosen, because the
        // choice below and the login form read ServerLink's static sign-in data right after.
        serverChat = new ServerLink(this, midlet, contactList, chatPanel);
        serverChat.start();
        // With a saved sign-in the login form (screen 15) opens with the stored name; the password
        // is passed only when option 1 is not 0. Otherwise the connection screen 42 comes first.
        if(ServerLink.hasSavedSignIn())
        {
            panel = new FormScreen(this, "mig33", 15, null);
            panel.setCredentials(ServerLink.credentials[0], loadOption(1) == 0 ? null : ServerLink.credentials[1]);
            screenState = 15;
        } else
        {
            panel = new FormScreen(this, "mig33", 42, null);
            screenState = 42;
        }
        // Starts the loop in run(), which mostly sleeps until beginRedraw wakes it.
        blinkThread = new Thread(this);
        blinkThread.start();
    }

    /**
     * Uses the baseline position as the line height when it is above 4 pixels and falls back to
     * the full font height otherwise. Example: baseline 11 and height 13 give 11; a font reporting
     * baseline 0 gives its height.
     */
    public static int getFontHeight(Graphics graphics)
    {
        return graphics.getFont().getBaselinePosition() > 4 ? graphics.getFont().getBaselinePosition() : graphics.getFont().getHeight();
    }

    // Icons 0..39 are cut from a 12x12 sprite sheet on demand; 40 is loaded separately.
    public static Image getIcon(int index)
    {
        // Any index outside 0..40 returns null without touching the cache.
        if(index >= 0 && index <= 40)
        {
            if(index != 40 && imageCache.get(new Integer(index)) == null)
                loadIcon(index / 5 * 12, index % 5 * 12, new Integer(index));
            return (Image)imageCache.get(new Integer(index));
        }
        return null;
    }

    /**
     * Loads the whole sheet again on every cache miss and keeps only the 12x12 cut, stored under
     * key.
     */
    private static void loadIcon(int x, int y, Integer key)
    {
        Image sheet = null;
        try
        {
            sheet = Image.createImage("/s.png");
        }
        catch(Exception _ex) { }
        // Image.createImage(width, height) yields a mutable image, which is what lets getGraphics
        // draw the cut into it.
        Image icon = Image.createImage(12, 12);
        Graphics graphics = icon.getGraphics();
        // Drawing the sheet at (-x, -y) moves the wanted cell onto the
        // cut-out's origin, and the rest falls outside the 12x12 image.
        graphics.drawImage(sheet, -x, -y, Graphics.TOP | Graphics.LEFT);
        imageCache.put(key, icon);
    }

    /**
     * Counts nested busy periods so overlapping jobs keep the header blinking until the last one
     * ends. notify must be called while holding this object's monitor, hence the synchronized
     * block; it wakes run() out of its 30-second wait at once.
     */
    public final void beginRedraw()
    {
        synchronized(this)
        {
            busyCount++;
            animating = true;
            try
            {
                notify();
            }
            catch(Exception _ex) { }
        }
    }

    /**
     * Blinking stops only when the count is back to 0 or below, so every beginRedraw needs exactly
     * one matching endRedraw.
     */
    public final void endRedraw()
    {
        synchronized(this)
        {
            busyCount--;
            if(busyCount <= 0)
                animating = false;
        }
    }

    /**
     * Maps the three service ids used throughout, 85, 86 and 87, to their names; any other id,
     * such as the initial 1, gives null.
     */
    private String getServiceName()
    {
        if(serviceId == 85)
            return "MSN";
        if(serviceId == 86)
            return "Yahoo!";
        if(serviceId == 87)
            return "AIM";
        return null;
    }

    /**
     * Each paint first turns queued events into screens, then draws the active form or page, or
     * the framed list/chat view, then any popup on top, and finally rebuilds the softkeys for the
     * new state. Because it changes screenState and menuState itself, a repaint is also how a
     * queued contact request or news item gets shown.
     */
    public final void paint(Graphics graphics)
    {
        // A pending contact request takes over only from the list (10) or a chat (6), so forms are
        // not interrupted. Since news sits in the else branch, news waits while a request is
        // pending on those two screens.
        if(!pendingContacts.isEmpty() && (screenState == 10 || screenState == 6))
        {
            synchronized(pendingContacts)
            {
                // Element 0 of the queue feeds infoPanel on screen 8, and menuState 0 closes any
                // open popup so the request is seen at once.
                infoPanel = new FormScreen(this, "Njaluk Kontak", 8, pendingContacts.elementAt(0).toString());
                screenState = 8;
                menuState = 0;
            }
        } else
        if(pendingNews != null && display.getCurrent() != inputBox)
        {
            showMessage(pendingNews, 43, "Berita", 0, screenState, 20);
            pendingNews = null;
        }
        // On any screen other than list and chat, panel is rebuilt only when its kind differs from
        // screenState. Setting panel to null, as selectService does, forces a rebuild even when
        // the id is unchanged, for example to retitle screen 22 for another service.
        if(screenState != 10 && screenState != 6)
        {
            if(panel == null || panel.kind != screenState)
                switch(screenState)
                {
                case 3:
                    panel = new FormScreen(this, "Nambah Kontak", screenState, null);
                    break;

                case 4:
                    panel = new FormScreen(this, "Nambah Kontak Mig33", screenState, null);
                    break;

                case 5:
                    panel = new FormScreen(this, "Mbenak'ke Kunci", screenState, null);
                    break;

                case 9:
                    panel = new FormScreen(this, "Detail Kontak", screenState, null);
                    break;

                case 11:
                    panel = new FormScreen(this, "Gawe Medan", screenState, null);
                    break;

                case 13:
                    panel = new FormScreen(this, "Tipe Koneksi", screenState, null);
                    break;

                case 14:
                    panel = new FormScreen(this, "Lali Detail", screenState, null);
                    break;

                case 15:
                    panel = new FormScreen(this, "Mlebu", screenState, null);
                    // As in the constructor, hasSavedSignIn is called before
                    // ServerLink.credentials is read; its result is not used here.
                    ServerLink.hasSavedSignIn();
                    // The password goes in only when option 1 equals 1; any other stored value
                    // leaves the field empty.
                    panel.setCredentials(ServerLink.credentials[0], loadOption(1) == 1 ? ServerLink.credentials[1] : null);
                    break;

                case 17:
                    panel = new FormScreen(this, "Telpon", screenState, null);
                    break;

                case 20:
                    panel = new FormScreen(this, "Duwit Ku", screenState, null);
                    break;

                case 22:
                    // serviceId picks both the title and the service name passed to the form; any
                    // id other than 85 or 86 gets the AIM title.
                    panel = new FormScreen(this, serviceId == 85 ? "Seting MSN" : serviceId == 86 ? "Seting Yahoo!" : "Seting AIM", screenState, getServiceName());
                    break;

                case 23:
                    panel = new FormScreen(this, "Ngajak Konco", screenState, null);
                    break;

                case 25:
                    panel = new FormScreen(this, "Isi", screenState, null);
                    break;

                case 27:
                    panel = new FormScreen(this, "Vocer/opo Kartu", screenState, null);
                    break;

                case 29:
                    panel = new FormScreen(this, "Kartu Kredit", screenState, null);
                    break;

                case 30:
                    panel = new FormScreen(this, "Pendaftaran", screenState, null);
                    break;

                case 34:
                    panel = new FormScreen(this, "Golek Medan perang", screenState, null);
                    break;

                case 38:
                    panel = new FormScreen(this, "Kirim Duit", screenState, null);
                    break;

                case 40:
                    panel = new FormScreen(this, "Kirim Kode", screenState, null);
                    break;

                case 41:
                    panel = new FormScreen(this, "Ngaktifke Duit", screenState, null);
                    break;

                case 42:
                    // connectionTypeChosen switches the title of screen 42, and the softkey code
                    // below compares that title to choose between leaveCmd and backCmd.
                    panel = new FormScreen(this, connectionTypeChosen ? "Tipe Koneksi" : "mig33", screenState, null);
                    break;

                case 43:
                    panel = new FormScreen(this, "Sugeng Rawuh", screenState, null);
                    break;
                }
            // Only screens 8 and 1 create infoPanel here. The other ids below that paint infoPanel
            // rely on it having been set elsewhere.
            if(infoPanel == null || infoPanel.kind != screenState)
                if(screenState == 8)
                    infoPanel = new FormScreen(this, "Njaluk Kontak", screenState, " ");
                else
                if(screenState == 1)
                    infoPanel = new FormScreen(this, "Seng Baurekso", screenState, null);
            // The listed ids are read-only pages drawn from infoPanel (the same ids, apart from 8
            // and 28, scroll with UP and DOWN); every other id draws the form held in panel.
            switch(screenState)
            {
            case 1:
            case 8:
            case 12:
            case 18:
            case 26:
            case 28:
            case 35:
            case 36:
            case 37:
            case 39:
                infoPanel.paint(graphics);
                break;

            default:
                panel.paint(graphics);
                break;
            }
        } else
        {
            // List and chat share one framed view: a blue area below the header, a white inner box
            // inset by margin, and a clip so the list or conversation cannot draw over the frame.
            chatPanel.paintBackground(graphics);
            graphics.setColor(142, 179, 231);
            // Example: width 128, margin 2 and contentTop 15 give a white box from (2, 17) that is
            // 124 pixels wide and contentHeight - 4 tall.
            graphics.fillRect(0, contentTop, screenWidth, screenHeight - contentTop);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(margin, contentTop + margin, screenWidth - 2 * margin, contentHeight - 2 * margin);
            graphics.setClip(margin, contentTop + margin, screenWidth - 2 * margin, contentHeight - 2 * margin);
            // chatPanel.getCurrent() returns null while the list is shown; otherwise the selected
            // conversation paints itself.
            Conversation shown = chatPanel.getCurrent();
            if(shown == null)
                contactList.paint(graphics);
            else
                shown.paint(graphics);
            // Dark lines on the left and top edges and light ones on the right and bottom give the
            // white box a sunken look.
            graphics.setColor(51, 85, 153);
            graphics.drawLine(margin, (contentTop + contentHeight) - margin, margin, contentTop + margin);
            graphics.drawLine(margin, contentTop + margin, screenWidth - margin, contentTop + margin);
            graphics.setColor(136, 170, 221);
            graphics.drawLine(screenWidth - margin, contentTop + margin, screenWidth - margin, (contentTop + contentHeight) - margin);
            graphics.drawLine(screenWidth - margin, (contentTop + contentHeight) - margin, margin, (contentTop + contentHeight) - margin);
        }
        // Gray for the popup's drop shadow, set before the popup is looked up so the shadow
        // rectangle below uses it.
        graphics.setColor(160, 160, 160);
        MenuScreen menuscreen = getActiveMenu();
        if(menuscreen != null)
        {
            // The popup is centred in the content area and its shadow is drawn 3 pixels right and
            // down, before the clip is narrowed. Example: a screen 128 wide and a menu 100 wide
            // give x 14 for the menu and 17 for the shadow.
            graphics.fillRect((screenWidth - menuscreen.width) / 2 + 3, (contentHeight - menuscreen.height) / 2 + contentTop + 3, menuscreen.width, menuscreen.height);
            // Clipping to the menu box keeps the menu inside its rectangle, while the shadow strip
            // drawn just before stays visible along its right and bottom edges.
            graphics.setClip((screenWidth - menuscreen.width) / 2, (contentHeight - menuscreen.height) / 2 + contentTop, menuscreen.width, menuscreen.height);
            menuscreen.paint(graphics);
        }
        // Every command is removed and the right ones re-added on each paint, so the softkeys
        // always follow the current state; curCommand records the one the FIRE key triggers.
        removeCommand(selectCmd);
        removeCommand(menuCmd);
        removeCommand(writeCmd);
        removeCommand(exitCmd);
        removeCommand(doneCmd);
        removeCommand(editCmd);
        removeCommand(nextCmd);
        removeCommand(leaveCmd);
        removeCommand(backCmd);
        removeCommand(clearBlockCmd);
        removeCommand(blankCmd);
        // With a popup open, the softkeys depend only on which popup it is.
        if(menuState > 0)
        {
            switch(menuState)
            {
            case 8:
                addCommand(doneCmd);
                curCommand = doneCmd;
                break;

            case 20:
                addCommand(nextCmd);
                curCommand = nextCmd;
                // return skips the shared backCmd below, so a confirm dialog offers only next and
                // has to be acknowledged.
                return;

            // These popups get the blank filler plus back; the second addCommand(backCmd) after
            // the switch has no effect, since a Displayable holds a given command only once.
            case 21:
            case 23:
            case 33:
                addCommand(blankCmd);
                addCommand(backCmd);
                curCommand = backCmd;
                break;

            case 22:
                addCommand(nextCmd);
                curCommand = nextCmd;
                break;

            case 34:
                addCommand(clearBlockCmd);
                curCommand = clearBlockCmd;
                break;

            default:
                addCommand(selectCmd);
                curCommand = selectCmd;
                break;
            }
            // Every popup except the confirm dialog can be left with back.
            addCommand(backCmd);
        } else
        {
            // With no popup open, the softkeys depend on the screen alone.
            switch(screenState)
            {
            case 1:
            case 12:
            case 18:
            case 26:
            case 28:
            case 35:
            case 36:
            case 37:
            case 39:
                // Read-only pages offer only exit, which returns to the screen that opened them.
                addCommand(blankCmd);
                addCommand(exitCmd);
                curCommand = exitCmd;
                return;

            case 3:
            case 4:
            case 5:
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
            case 17:
            case 20:
            case 22:
            case 23:
            case 25:
            case 27:
            case 29:
            case 30:
            case 34:
            case 38:
            case 40:
            case 41:
            case 42:
            case 43:
                // On forms, item type 5 gets next and any other type gets edit, so the positive
                // softkey always acts on the highlighted row.
                if(panel.getItemType(panel.selectedIndex) == 5)
                {
                    addCommand(nextCmd);
                    curCommand = nextCmd;
                } else
                {
                    addCommand(editCmd);
                    curCommand = editCmd;
                }
                // Screens 41, 15 and 42 get no back here; the login screen gets leaveCmd, and 42
                // gets leaveCmd while it has its starting title and backCmd once it has been
                // retitled "Tipe Koneksi".
                if(screenState != 41 && screenState != 15 && screenState != 42)
                    addCommand(backCmd);
                if(screenState == 15 || (screenState == 42 && panel.title.equals("mig33")))
                    addCommand(leaveCmd);
                else
                if(screenState == 42 && panel.title.equals("Tipe Koneksi"))
                    addCommand(backCmd);
                return;

            // In a chat, FIRE opens the text box for a new message.
            case 6:
                addCommand(menuCmd);
                addCommand(writeCmd);
                curCommand = writeCmd;
                return;

            // The contact request page works like a form but reads infoPanel; its type-6 rows are
            // toggled by edit.
            case 8:
                if(infoPanel.getItemType(infoPanel.selectedIndex) == 5)
                {
                    addCommand(nextCmd);
                    curCommand = nextCmd;
                } else
                {
                    addCommand(editCmd);
                    curCommand = editCmd;
                }
                addCommand(backCmd);
                return;

            // curCommand is set here, but keyPressed handles FIRE on the list itself while no
            // popup is open.
            case 10:
                addCommand(menuCmd);
                curCommand = menuCmd;
                return;

            default:
                return;
            }
        }
    }

    /**
     * Reads a small integer setting by id. Each id has its own store holding one record of decimal
     * text; ids 1, 2, 4, 5, 6, 7 and 10 have stores, and an empty store is seeded with a default
     * on its first read.
     */
    public static int loadOption(int option)
    {
        // 1 is the default for options 1 and 2 and the value returned when anything throws before
        // it is changed.
        int value = 1;
        RecordStore recordstore = null;
        try
        {
            switch(option)
            {
            case 1:
                recordstore = RecordStore.openRecordStore("Simpen Kunci", true);
                break;

            case 2:
                recordstore = RecordStore.openRecordStore("Musik", true);
                break;

            case 4:
                recordstore = RecordStore.openRecordStore("MSN", true);
                break;

            case 5:
                recordstore = RecordStore.openRecordStore("Yahoo!", true);
                break;

            case 6:
                recordstore = RecordStore.openRecordStore("Ora gelem diganggu", true);
                break;

            case 7:
                recordstore = RecordStore.openRecordStore("AIM", true);
                break;

            case 10:
                recordstore = RecordStore.openRecordStore("TCP", true);
                break;
            }
            // First read of an empty store: options 4, 5 and 7 take the matching saved-details
            // flag, option 6 takes 0, and option 10 returns -1 without writing anything.
            if(recordstore.getNumRecords() == 0)
            {
                if(option == 4)
                {
                    value = msnSaved ? 1 : 0;
                } else
                if(option == 5)
                {
                    value = yahooSaved ? 1 : 0;
                } else
                if(option == 6)
                {
                    value = 0;
                } else
                if(option == 7)
                {
                    value = aimSaved ? 1 : 0;
                } else
                if(option == 10)
                {
                    return -1;
                }
                // Values are stored as decimal text. Example: 1 becomes the one-byte string "1",
                // and a later read parses it back with Integer.parseInt.
                byte abyte0[] = (new StringBuffer()).append(value).toString().getBytes();
                recordstore.addRecord(abyte0, 0, abyte0.length);
                return value;
            }
            // Only record id 1 is read; content that is not a number throws and ends in the catch
            // below.
            return Integer.parseInt(new String(recordstore.getRecord(1)));
        }
        catch(Exception _ex)
        {
            // On any exception the current value is returned, which is the seeded default if the
            // failure came after it was chosen.
            return value;
        }
        finally
        {
            // Runs on every path, including the early returns inside try, so the store is not left
            // open by this method.
            closeStore(recordstore);
        }
    }

    /**
     * Writes value as decimal text into the option's record 1.
     */
    public static void storeOption(int option, int value)
    {
        RecordStore recordstore = null;
        try
        {
            switch(option)
            {
            case 1:
                recordstore = RecordStore.openRecordStore("Simpen Kunci", true);
                break;

            case 2:
                recordstore = RecordStore.openRecordStore("Musik", true);
                break;

            case 4:
                recordstore = RecordStore.openRecordStore("MSN", true);
                break;

            case 5:
                recordstore = RecordStore.openRecordStore("Yahoo!", true);
                break;

            case 6:
                recordstore = RecordStore.openRecordStore("Ora gelem diganggu", true);
                break;

            case 7:
                recordstore = RecordStore.openRecordStore("AIM", true);
                break;

            case 10:
                recordstore = RecordStore.openRecordStore("TCP", true);
                break;
            }
            byte abyte0[] = (new StringBuffer()).append(value).toString().getBytes();
            // Option 10 is the only one loadOption never seeds, so it may still be empty and gets
            // addRecord. Every other option relies on record 1 already existing, which an earlier
            // loadOption call ensures; without it setRecord throws, the exception is swallowed and
            // nothing is saved.
            if(option == 10 && recordstore.getNumRecords() == 0)
                recordstore.addRecord(abyte0, 0, abyte0.length);
            else
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
        }
        catch(Exception _ex) { }
        finally
        {
            closeStore(recordstore);
        }
    }

    /**
     * Reads the text setting for id 1 ("Server") or 2 ("Port"); returns null when the store is
     * empty or on any failure, including an id with no store.
     */
    public static String loadSetting(int i)
    {
        RecordStore recordstore = null;
        try
        {
            switch(i)
            {
            case 1:
                recordstore = RecordStore.openRecordStore("Server", true);
                break;

            case 2:
                recordstore = RecordStore.openRecordStore("Port", true);
                break;
            }
            if(recordstore.getNumRecords() == 0)
                return null;
            else
                return new String(recordstore.getRecord(1));
        }
        catch(Exception _ex)
        {
            return null;
        }
        finally
        {
            closeStore(recordstore);
        }
    }

    /**
     * Stores text under id 1 or 2 in record 1, adding the record the first time; failures are
     * swallowed.
     */
    public static void saveTextSetting(int i, String s)
    {
        RecordStore recordstore = null;
        try
        {
            switch(i)
            {
            case 1:
                recordstore = RecordStore.openRecordStore("Server", true);
                break;

            case 2:
                recordstore = RecordStore.openRecordStore("Port", true);
                break;
            }
            // String.getBytes uses the platform's default encoding, the same one new String uses
            // in loadSetting, so text round-trips on one device.
            byte abyte0[] = s.getBytes();
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(abyte0, 0, abyte0.length);
            else
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
        }
        catch(Exception _ex) { }
        finally
        {
            closeStore(recordstore);
        }
    }

    /**
     * Closing errors are ignored, so callers can use this from finally blocks without a nested
     * try.
     */
    public static void closeStore(RecordStore recordstore)
    {
        try
        {
            if(recordstore != null)
                recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
    }

    // Keeps the last five distinct room names.
    public static void addRecentName(String s)
    {
        RecordStore recordstore = null;
        RecordEnumeration recordenumeration = null;
        try
        {
            recordstore = RecordStore.openRecordStore("frms", true);
            recordenumeration = recordstore.enumerateRecords(null, null, false);
            // Scans every record for an exact, case-sensitive match; a name already stored leaves
            // the store unchanged.
            for(int i = 1; i <= recordstore.getNumRecords(); i++)
            {
                if(s.compareTo(new String(recordenumeration.nextRecord())) == 0)
                    return;
            }

            // reset rewinds the enumeration so nextRecordId yields its first record. With a null
            // comparator the enumeration order is not defined by the platform, so which of the
            // five records is dropped depends on the device.
            recordenumeration.reset();
            // With five or more records one is deleted before the add, so the count stays at five.
            if(recordstore.getNumRecords() >= 5)
                recordstore.deleteRecord(recordenumeration.nextRecordId());
            recordstore.addRecord(s.getBytes(), 0, s.getBytes().length);
        }
        catch(Exception _ex) { }
        finally
        {
            // The store is closed and the enumeration destroyed on every path, including the early
            // return for a duplicate.
            closeStore(recordstore);
            if(recordenumeration != null)
                recordenumeration.destroy();
        }
    }

    /**
     * Joins every stored room name with a ';' before each one. Example: records "a" and "b" give
     * ";a;b" in enumeration order. A missing store makes openRecordStore throw, because create is
     * false here, so the result is "".
     */
    private static String loadRecentNames()
    {
        String s = "";
        RecordStore recordstore = null;
        RecordEnumeration recordenumeration = null;
        try
        {
            recordstore = RecordStore.openRecordStore("frms", false);
            recordenumeration = recordstore.enumerateRecords(null, null, false);
            for(; recordenumeration.hasNextElement(); s = (new StringBuffer(String.valueOf(s))).append(";").append(new String(recordenumeration.nextRecord())).toString());
        }
        catch(Exception _ex) { }
        finally
        {
            closeStore(recordstore);
            if(recordenumeration != null)
                recordenumeration.destroy();
        }
        return s;
    }

    /**
     * Shows a message as a popup. kind decides the field that holds it: 20 goes to confirmDialog,
     * anything else to alertDialog, and menuState becomes kind; callers here pass 20 or 21, the
     * two values getActiveMenu maps to those fields. mode is stored in inputMode for the next
     * handler, which for example restores the return state on 43, continues sign-in on 14 and
     * calls selectService(1) on 20.
     */
    public final void showMessage(String message, int mode, String title, int returnState, int state, int kind)
    {
        inputMode = mode;
        // Most callers pass the current screenState, so the screen under the popup stays the same.
        screenState = state;
        MenuScreen dialog;
        if(kind == 20)
        {
            confirmDialog = new MenuScreen(this, kind, title, returnState);
            dialog = confirmDialog;
        } else
        {
            alertDialog = new MenuScreen(this, kind, title, returnState);
            dialog = alertDialog;
        }
        dialog.setMessage(message);
        menuState = kind;
    }

    /**
     * Shows a progress popup (menuState 23) while a server request runs. setCurrent(this) brings
     * the canvas back in front of any text box. Back on it restores returnState, cancels the
     * request and stops the progress.
     */
    private synchronized void showAlert(String title, int returnState, String message)
    {
        menuState = 23;
        promptDialog = new MenuScreen(this, 23, title, returnState);
        promptDialog.setMessage(message);
        display.setCurrent(this);
        promptDialog.startProgress();
    }

    /**
     * Builds the per-service menu for serviceId, recording the menuState open at the call as its
     * return state; back from it opens the list of the three services rather than using that
     * state.
     */
    public final synchronized void showImMenu()
    {
        String s = null;
        int i = 0;
        if(serviceId == 85)
        {
            s = "MSN";
            if(msnSaved)
                i = 1;
        } else
        if(serviceId == 86)
        {
            s = "Yahoo!";
            if(yahooSaved)
                i = 1;
        } else
        if(serviceId == 87)
        {
            s = "AIM";
            if(aimSaved)
                i = 1;
        }
        mainMenu = new MenuScreen(this, 24, s, menuState);
        mainMenu.addMenuEntry(-1, "Siap Mlebu", (byte)1, null, -1);
        mainMenu.addMenuEntry(-1, "Siap Metu", (byte)1, null, -1);
        mainMenu.addMenuEntry(-1, null, (byte)1, null, -1);
        mainMenu.addMenuEntry(-1, "Nambah/Edit IM", (byte)1, null, -1);
        // "Mbuang IM" gets flag 1 only when that service has saved details and flag 2 otherwise,
        // the same flag menuCmd gives "Perang" for a contact who cannot chat.
        mainMenu.addMenuEntry(-1, "Mbuang IM", i != 0 ? (byte)1 : (byte)2, null, -1);
        menuState = 24;
    }

    /**
     * Runs the checks between signing in and reaching the list in stages: a call with i runs every
     * check numbered i or higher. Example: selectService(0) runs all four, while selectService(3),
     * used after a notice or a skipped setup form, only starts the service sign-in chain. Each
     * check that stops shows a screen or message whose next action calls back in with a higher i.
     */
    public final synchronized void selectService(int i)
    {
        // Stage 0: the stored connection preference is TCP while the app runs in HTTP mode. The
        // message uses mode 20, so next calls selectService(1) and skips this check.
        if(i == 0 && loadOption(10) == Main.tcpMode && Main.connectionMode == Main.httpMode)
        {
            showMessage("Nganggo HTTP wae mbul, rasah kemaki nganggo TCP.", 20, "Berita", 0, screenState, 20);
            return;
        }
        // Stage 1: an account that is not activated goes to the activation screen 41. addAsContact
        // false marks that the screen came from here, so its "Eleng'ke kapan-kapan" row later
        // calls selectService(2).
        if(i <= 1 && !activated)
        {
            screenState = 41;
            addAsContact = false;
            return;
        }
        // Stage 2: a pending notice is shown with mode 14; next clears it and calls
        // selectService(3).
        if(i <= 2 && pendingAlert != null)
        {
            showMessage(pendingAlert, 14, "Woro-woro", 0, screenState, 20);
            return;
        }
        // Stage 3: a service with auto sign-in on but no saved details opens setup form 22 for it,
        // with connectStage 0 so the form's back and submit know where they came from. Only when
        // none needs setup does the chain in connect() start.
        if(i <= 3)
        {
            serviceId = 85;
            connectStage = 0;
            menuState = 0;
            if(loadOption(4) == 1 && !msnSaved)
            {
                screenState = 22;
                // panel is nulled so paint rebuilds screen 22 with this service's title even if a
                // form of kind 22 is still held.
                panel = null;
                serviceId = 85;
                return;
            }
            if(loadOption(5) == 1 && !yahooSaved)
            {
                screenState = 22;
                panel = null;
                serviceId = 86;
                return;
            }
            if(loadOption(7) == 1 && !aimSaved)
            {
                screenState = 22;
                panel = null;
                serviceId = 87;
                return;
            }
            // connectStage 1 marks the chain as running; backing out of a failing step's alert
            // disables that service and moves to the next.
            connectStage = 1;
            screenState = 10;
            serviceId = 85;
            connect();
        }
    }

    public final synchronized void connect()
    {
        // Each step checks the stored auto sign-in flag of one service. The first test needs
        // serviceId to be exactly 85, while the next two accept any id up to their own. A call
        // with 85 whose flag is off therefore falls through to 86 and then 87, and serviceId
        // follows to the service signed in to. With all three flags off, the list opens with
        // connectStage 4.
        if(loadOption(4) == 1 && serviceId == 85)
        {
            // The progress popup's return state 0 closes everything if cancelled. Request 206
            // carries the service code, 2 for MSN, 4 for Yahoo! and 3 for AIM, the same codes
            // "Siap Mlebu" uses, plus hideStatus.
            showAlert("Nyambung", 0, "Nyambung neng MSN");
            serverChat.sendStatus((short)206, 2, 1, hideStatus);
            return;
        }
        if(loadOption(5) == 1 && serviceId <= 86)
        {
            serviceId = 86;
            showAlert("Nyambung", 0, "Konek neng Yahoo!....");
            serverChat.sendStatus((short)206, 4, 1, hideStatus);
            return;
        }
        if(loadOption(7) == 1 && serviceId <= 87)
        {
            serviceId = 87;
            showAlert("Nyambung", 0, "Nyambung neng AIM");
            serverChat.sendStatus((short)206, 3, 1, hideStatus);
            return;
        }
        // connectStage 4 marks the chain finished; the list is shown with no popup.
        connectStage = 4;
        screenState = 10;
        menuState = 0;
    }

    /**
     * Fits s into i pixels in the current font by cutting it and appending "..."; text that
     * already fits is returned unchanged.
     */
    public static String truncate(String s, int i, Graphics graphics)
    {
        if(graphics.getFont().stringWidth(s) <= i)
            return s;
        int j;
        // j grows until the prefix is at least i minus the ellipsis width wide, or until it
        // reaches the last character. Example: i 50 and an ellipsis 9 wide stop j at the first
        // prefix 41 or more pixels wide, and that prefix plus "..." is returned.
        for(j = 1; j < s.length() && graphics.getFont().stringWidth(s.substring(0, j)) < i - graphics.getFont().stringWidth("..."); j++);
        return s.substring(0, j).concat("...");
    }

    /**
     * Passes the option straight to chatPanel.
     */
    public final void setOption(int i, int j)
    {
        chatPanel.setOption(i, j);
    }

    // Drops a trailing NUL that some phones append to numeric input.
    private void trimInput()
    {
        if(inputBox.getConstraints() == TextField.PHONENUMBER && inputBox.getString().length() > 0 && inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0')
            inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
    }

    /**
     * Builds the top room menu from recentRooms. Tags decide what select does: rows tagged -1 are
     * rooms to join, tags 1 to 3 are the actions added below. roomPage starts again at 1.
     */
    private void showRoomMenu()
    {
        roomPage = 1;
        mainMenu = new MenuScreen(this, 7, "Medan Perang", 0);
        for(int i = 0; i < recentRooms.size(); i++)
        {
            Packet packet = (Packet)recentRooms.elementAt(i);
            // Each room row shows packet field 1 as its text and "(field 4/field 3)" beside it:
            // fields 4 = 12 and 3 = 40 give "(12/40)". Id 0 and tag -1 mark it as a room to join.
            mainMenu.addMenuEntry(0, packet.getString(1), (byte)1, (new StringBuffer("(")).append(packet.getInt(4)).append("/").append(packet.getInt(3)).append(")").toString(), -1);
        }

        // A null-text row, then the three actions tagged 1, 2 and 3; the row tagged 3 comes last,
        // which back on this menu checks.
        mainMenu.addMenuEntry(-1, null, (byte)1, null, -1);
        mainMenu.addMenuEntry(-1, "Medan Liane", (byte)1, null, 1);
        mainMenu.addMenuEntry(-1, "Golek-golek", (byte)1, null, 2);
        mainMenu.addMenuEntry(-1, "Gawe Medan", (byte)1, null, 3);
        screenState = 10;
        menuState = 7;
    }

    /**
     * The savings menu with three actions and return state 0; its entries are handled by text in
     * the default select branch.
     */
    private void showSavingsMenu()
    {
        menuState = 26;
        mainMenu = new MenuScreen(this, 26, "Duwit Ku", 0);
        mainMenu.addMenuEntry(-1, "Tabungan Ku", (byte)1, null, -1);
        mainMenu.addMenuEntry(-1, "Isi", (byte)1, null, -1);
        mainMenu.addMenuEntry(-1, "Mbenak'ke Kunci", (byte)1, null, -1);
    }

    /**
     * Fills groupPicker with every group, each row tagged with its groupId, and returns the row
     * count. Callers open the picker only when it has more than one row; otherwise they use the
     * tag of row 0 directly.
     */
    private int showGroupPicker(String s, int i)
    {
        groupPicker = new MenuScreen(this, 8, s, i);
        Vector vector = contactList.getGroups();
        for(int j = 0; j < vector.size(); j++)
            groupPicker.addMenuEntry(-1, ((Contact)vector.elementAt(j)).groupName, (byte)1, null, ((Contact)vector.elementAt(j)).groupId);

        return groupPicker.size();
    }

    /**
     * Builds the chat menu for the selected conversation: type 3 gets room actions; type 2 gets
     * add and invite; other types get add only when the contact id is -1, and invite and block
     * only when a username is known. All but type 3 end with "Metu Soko Kumpul".
     */
    private void showChatMenu()
    {
        Conversation conversation = chatPanel.getConversation(chatPanel.selectedIndex);
        menuState = 29;
        mainMenu = new MenuScreen(this, 29, "Menu", 0);
        if(conversation.type == 3)
        {
            mainMenu.addMenuEntry(-1, "Sopo Musuh Ku", (byte)1, null, -1);
            mainMenu.addMenuEntry(-1, "Kujum Asik", (byte)1, null, -1);
            mainMenu.addMenuEntry(-1, "Dupak Ndase", (byte)1, null, -1);
            mainMenu.addMenuEntry(-1, "Minggat soko perang", (byte)1, null, -1);
        } else
        {
            if(conversation.type == 2)
            {
                mainMenu.addMenuEntry(-1, "Nambah neng Kontak", (byte)1, null, -1);
                mainMenu.addMenuEntry(-1, "Ngundang Bocah", (byte)1, null, -1);
            } else
            {
                if(conversation.getContactId() == -1)
                    mainMenu.addMenuEntry(-1, "Nambah neng Kontak", (byte)1, null, -1);
                if(conversation.getUsername() != null)
                {
                    mainMenu.addMenuEntry(-1, "Ngundang Bocah", (byte)1, null, -1);
                    mainMenu.addMenuEntry(-1, "Jeneng Di Blok", (byte)1, null, -1);
                }
            }
            mainMenu.addMenuEntry(-1, "Metu Soko Kumpul", (byte)1, null, -1);
        }
        // Also reached from back in a text box, so the canvas is brought to the front again.
        display.setCurrent(this);
    }

    // Reopens the list menu that fits the selected entry.
    private void reopenListMenu()
    {
        // Type 0 opens groupMenu, 1 contactMenu and 3 guestMenu; any other type leaves menuState
        // unchanged.
        switch(ContactList.getEntry(ContactList.getSelectedIndex()).type)
        {
        case 0:
            menuState = 2;
            break;

        case 1:
            menuState = 1;
            break;

        case 3:
            menuState = 10;
            break;
        }
    }

    /**
     * Handles every command from the canvas and from text boxes. It tests the command in a fixed
     * order and most branches end with repaint, which lets paint show the new state. next and send
     * share one branch, which looks first at an open popup, then at the text box, then at the form
     * row under the highlight.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // blankCmd is a blank filler and does nothing.
        if(command == blankCmd)
            return;
        if(command == exitCmd)
        {
            // Exit on a read-only page goes back to the screen that opened it.
            switch(screenState)
            {
            case 1:
                // Page 1 is opened from the settings menu, so exit returns to the list with that
                // menu open again.
                screenState = 10;
                menuState = 3;
                break;

            case 12:
                screenState = 11;
                break;

            case 18:
                // Page 18 can come from any form, so it returns to the kind of the form still held
                // in panel.
                screenState = panel.kind;
                break;

            case 26:
                screenState = 29;
                break;

            case 28:
                screenState = 27;
                break;

            case 35:
                screenState = 34;
                break;

            case 36:
                screenState = 30;
                break;

            case 37:
                screenState = 25;
                break;

            case 39:
                screenState = 38;
                break;
            }
            repaint();
            return;
        }
        if(command == menuCmd)
        {
            // On a chat the menu is built fresh for that conversation; on the list the fixed menu
            // for the entry type opens with its highlight reset to the top.
            if(screenState == 6)
            {
                showChatMenu();
            } else
            if(screenState == 10)
            {
                Contact entry = ContactList.getEntry(ContactList.getSelectedIndex());
                if(entry.type == 3)
                {
                    menuState = 10;
                    guestMenu.resetSelection();
                } else
                if(entry.type == 0)
                {
                    // A group with no members gets entry 0 disabled; otherwise entry 0 expands a
                    // collapsed group and collapses an open one.
                    if(entry.memberCount == 0)
                        groupMenu.setMenuEntry(0, -1, "Mbalik", (byte)2, null, -1);
                    else
                        groupMenu.setMenuEntry(0, -1, entry.collapsed ? "Mbalik" : "Collapse", (byte)1, null, -1);
                    menuState = 2;
                    groupMenu.resetSelection();
                } else
                if(entry.type == 1)
                {
                    // "Perang" is enabled only when the contact is available and its status is not
                    // 99.
                    contactMenu.setMenuEntry(0, -1, "Perang", entry.isAvailable() && entry.status != 99 ? (byte)1 : (byte)2, null, -1);
                    menuState = 1;
                    contactMenu.resetSelection();
                }
            }
            repaint();
            return;
        }
        // Unblocks the name highlighted in the block list; the progress popup returns to the block
        // list's menuState.
        if(command == clearBlockCmd)
        {
            showAlert("Blok Musuh", menuState, (new StringBuffer("Ngunci Blok")).append(mainMenu.getText(mainMenu.selectedIndex)).toString());
            serverChat.setBlocked(mainMenu.getText(mainMenu.selectedIndex), false);
            return;
        }
        if(command == backCmd)
        {
            // Back with a popup open is handled here even when a text box is current, so a text
            // box opened from a menu returns through that menu's case.
            if(menuState > 0)
            {
                switch(menuState)
                {
                // Top-level popups simply close.
                case 1:
                case 2:
                case 10:
                case 29:
                    menuState = 0;
                    break;

                // Sub-menus of the list menus (settings, presence, chat protocol, savings, IM
                // list) reopen the list menu that fits the highlighted entry.
                case 3:
                case 9:
                case 25:
                case 26:
                case 27:
                    reopenListMenu();
                    break;

                case 7:
                    // The top room menu ends with the row tagged 3, so back from it returns to
                    // guestMenu; any other list shown in menuState 7 goes back to the rebuilt top
                    // room menu.
                    if(mainMenu.getTag(mainMenu.size() - 1) <= 3 && mainMenu.getTag(mainMenu.size() - 1) != -1)
                    {
                        menuState = 10;
                        break;
                    }
                    showRoomMenu();
                    break;

                case 8:
                    // Returns to the popup that opened the picker, or closes everything when none
                    // was recorded.
                    menuState = groupPicker.returnState == -1 ? 0 : groupPicker.returnState;
                    break;

                case 21:
                    // A return state of -1 leaves the signed-in view: the list is cleared and the
                    // login screen shown.
                    if(alertDialog.returnState == -1)
                    {
                        screenState = 15;
                        ContactList.clear();
                        menuState = 0;
                        break;
                    }
                    menuState = alertDialog.returnState;
                    if(alertDialog.returnState == 7)
                        showRoomMenu();
                    else
                    if(alertDialog.returnState == 29)
                        showChatMenu();
                    // While the sign-in chain runs, backing out of an error turns off the failing
                    // service's auto sign-in and tries the next one. Example: MSN fails with
                    // serviceId 85, so option 4 is stored as 0 and connect() continues from 86;
                    // after AIM, the list opens.
                    if(connectStage == 1)
                    {
                        if(serviceId == 85)
                        {
                            serviceId = 86;
                            storeOption(4, 0);
                            connect();
                            break;
                        }
                        if(serviceId == 86)
                        {
                            serviceId = 87;
                            storeOption(5, 0);
                            connect();
                            break;
                        }
                        storeOption(7, 0);
                        screenState = 10;
                        menuState = 0;
                    }
                    break;

                case 22:
                    // The "Mbuang IM" question was created with return state 24, so back rebuilds
                    // the per-service menu.
                    if(questionDialog.returnState == 24)
                    {
                        showImMenu();
                        break;
                    }
                    // backing out of a Confirm leaves the payment unconfirmed
                    inputMode = 0;
                    menuState = questionDialog.returnState;
                    break;

                case 23:
                    // Cancelling a progress popup also cancels the request behind it.
                    menuState = promptDialog.returnState;
                    serverChat.cancelRequest();
                    promptDialog.stopProgress();
                    break;

                case 24:
                    // Back from the per-service menu goes to the list of the three services;
                    // connectStage 2 marks the editing path.
                    connectStage = 2;
                    mainMenu = new MenuScreen(this, 27, "IMs", 0);
                    mainMenu.addMenuEntry(-1, "MSN", (byte)1, null, -1);
                    mainMenu.addMenuEntry(-1, "Yahoo!", (byte)1, null, -1);
                    mainMenu.addMenuEntry(-1, "AIM", (byte)1, null, -1);
                    menuState = 27;
                    break;

                // The chat's sub-lists and its alert go back to the chat menu.
                case 30:
                case 31:
                case 32:
                case 33:
                case 35:
                    showChatMenu();
                    break;

                case 34:
                    // The block list returns to settings.
                    menuState = 3;
                    break;
                }
            } else
            if(display.getCurrent() == inputBox)
            {
                switch(inputMode)
                {
                // Group name or SMS text: the list menu opens again.
                case 0:
                case 1:
                    reopenListMenu();
                    break;

                // From the number step of an SMS, back returns to the text step holding the text
                // typed before.
                case 2:
                    inputMode = 1;
                    showInput("Pesen SMS:", smsText != null ? smsText : "", 160, TextField.ANY);
                    return;

                // From the phone-contact number, back returns to form 3.
                case 4:
                    screenState = 3;
                    break;

                // From the phone-contact display name, back asks for the number again.
                case 5:
                    inputMode = 4;
                    showInput("Nomer Telpon", "", 320, TextField.PHONENUMBER);
                    return;

                // Editing a field of the call form returns to that form.
                case 6:
                    screenState = 17;
                    break;

                // Renaming a group returns to groupMenu.
                case 10:
                    menuState = 2;
                    break;

                case 13:
                    screenState = 41;
                    break;

                case 15:
                    screenState = 40;
                    break;

                case 38:
                    showChatMenu();
                    break;
                }
                // Every case above that does not return brings the canvas back in front.
                display.setCurrent(this);
            } else
            if(menuState != -1 && screenState != 14 && screenState != 42 && screenState != 30)
            {
                switch(screenState)
                {
                // Forms opened from the list menu return to the list with that menu open.
                case 3:
                case 17:
                case 23:
                    reopenListMenu();
                    screenState = 10;
                    break;

                case 4:
                    // Form 4 goes back to the open chat when one is selected and to form 3
                    // otherwise.
                    screenState = chatPanel.selectedIndex == -1 ? 3 : 6;
                    break;

                // Savings forms return to the list with the savings menu open.
                case 5:
                case 20:
                case 25:
                    screenState = 10;
                    showSavingsMenu();
                    break;

                case 9:
                    // The detail form is opened either from a chat or from the list;
                    // chatPanel.selectedIndex tells which.
                    if(chatPanel.selectedIndex != -1)
                    {
                        showChatMenu();
                        break;
                    }
                    reopenListMenu();
                    screenState = 10;
                    break;

                case 11:
                case 34:
                    showRoomMenu();
                    break;

                case 13:
                    screenState = 42;
                    break;

                case 22:
                    // Form 22 with connectStage 0 came from the sign-in chain: its service's auto
                    // sign-in is turned off and the checks resume at stage 3. With connectStage 2
                    // it came from "Nambah/Edit IM" and returns to the per-service menu.
                    if(connectStage == 0)
                    {
                        switch(serviceId)
                        {
                        case 85:
                            storeOption(4, 0);
                            break;

                        case 86:
                            storeOption(5, 0);
                            break;

                        case 87:
                            storeOption(7, 0);
                            break;
                        }
                        selectService(3);
                        break;
                    }
                    if(connectStage == 2)
                    {
                        connectStage = 4;
                        screenState = 10;
                        showImMenu();
                    }
                    break;

                // Top-up forms return to form 25, the transfer form to screen 20 and the code form
                // to activation screen 41.
                case 27:
                case 29:
                    screenState = 25;
                    break;

                case 38:
                    screenState = 20;
                    break;

                case 40:
                    screenState = 41;
                    break;
                }
            } else
            {
                // Screens excluded above go back to the login screen with no popup.
                screenState = 15;
                menuState = 0;
            }
            repaint();
            return;
        }
        // Acts on the highlighted entry of the active popup; a disabled entry does nothing and
        // nothing is repainted.
        if(command == selectCmd)
        {
            MenuScreen menu = getActiveMenu();
            if(!menu.isDisabled(menu.selectedIndex))
            {
                String choice = menu.getText(menu.selectedIndex);
                switch(menuState)
                {
                case 7:
                    // Tagged entries are actions: 1 lists rooms, 2 opens the search form and 3 the
                    // create form, while 4 and 5 step roomPage up or down before requesting. Rows
                    // with tag -1 are rooms and get joined.
                    if(mainMenu.getTag(mainMenu.selectedIndex) != -1)
                    {
                        if(mainMenu.getTag(mainMenu.selectedIndex) == 1)
                        {
                            roomSearch = null;
                            showAlert("Medan Perang", 0, "Ojo Plonga-plongo Mbul...");
                            serverChat.requestRooms(null, -1, null);
                        } else
                        if(mainMenu.getTag(mainMenu.selectedIndex) == 2)
                        {
                            screenState = 34;
                            menuState = 0;
                        } else
                        if(mainMenu.getTag(mainMenu.selectedIndex) == 3)
                        {
                            roomSearch = null;
                            screenState = 11;
                            menuState = 0;
                        } else
                        if(mainMenu.getTag(mainMenu.selectedIndex) == 4)
                        {
                            showAlert("Medan Perang", 0, "Ojo Plonga-plongo Mbul...");
                            // roomPage is changed before it is sent, so from page 1 the next-page
                            // row requests page 2; tag 5 steps back the same way.
                            serverChat.requestRooms(roomSearch, ++roomPage, null);
                        } else
                        if(mainMenu.getTag(mainMenu.selectedIndex) == 5)
                        {
                            showAlert("Medan Perang", 0, "Ojo Plonga-plongo Mbul...");
                            serverChat.requestRooms(roomSearch, --roomPage, null);
                        }
                        repaint();
                        return;
                    }
                    // Joining stores the room name in the recent list, shows progress that returns
                    // to this menu (7), and sends request 703 with the name.
                    addRecentName(mainMenu.getText(mainMenu.selectedIndex));
                    showAlert("Medan Perang", 7, "Siap Dupak-dupak'an...");
                    serverChat.sendTextRequest((short)703, mainMenu.getText(mainMenu.selectedIndex));
                    return;

                case 9:
                {
                    // Maps the presence menu's ids to the values sent: 10 to 1, 11 to 4, 12 to 3
                    // and 14 to 99; any other id sends 1.
                    int presence = 1;
                    switch(mainMenu.getId(mainMenu.selectedIndex))
                    {
                    case 10:
                        presence = 1;
                        break;

                    case 11:
                        presence = 4;
                        break;

                    case 12:
                        presence = 3;
                        break;

                    case 14:
                        presence = 99;
                        break;
                    }
                    showAlert("Alasan", 0, "Enteni sek Mbul...");
                    serverChat.setPresence(presence);
                    return;
                }

                case 25:
                    // Each entry opens a chat with the contact kept by "Perang", using protocol 1,
                    // 4, 6 or 5; the message send code picks the recipient name by these same
                    // numbers.
                    if(mainMenu.getText(mainMenu.selectedIndex).equals("mig33 chat"))
                        chatPanel.openChat(selectedContact, 1, 1);
                    else
                    if(mainMenu.getText(mainMenu.selectedIndex).equals("MSN chat"))
                        chatPanel.openChat(selectedContact, 4, 1);
                    else
                    if(mainMenu.getText(mainMenu.selectedIndex).equals("Chat Yahoo!"))
                        chatPanel.openChat(selectedContact, 6, 1);
                    else
                    if(mainMenu.getText(mainMenu.selectedIndex).equals("Ngrumpi AIM"))
                        chatPanel.openChat(selectedContact, 5, 1);
                    repaint();
                    return;

                case 27:
                    // Sets serviceId from the entry's name and opens that service's menu.
                    if(mainMenu.getText(mainMenu.selectedIndex).equals("MSN"))
                        serviceId = 85;
                    else
                    if(mainMenu.getText(mainMenu.selectedIndex).equals("Yahoo!"))
                        serviceId = 86;
                    else
                    if(mainMenu.getText(mainMenu.selectedIndex).equals("AIM"))
                        serviceId = 87;
                    showImMenu();
                    repaint();
                    return;

                case 29:
                    // The three room actions send the same request 707 with the room id and differ
                    // only in inputMode (40, 41, 39) and in their return state.
                    if(mainMenu.getText(mainMenu.selectedIndex).equals("Sopo Musuh Ku"))
                    {
                        inputMode = 40;
                        showAlert("Sopo Musuh Ku", menuState, "Sopo Wae seng di dupak...");
                        serverChat.sendTextRequest((short)707, chatPanel.getConversation(chatPanel.selectedIndex).roomId);
                    } else
                    if(mainMenu.getText(mainMenu.selectedIndex).equals("Ngundang Bocah"))
                    {
                        // The invite list holds contacts of type 1 that have a username, a
                        // username status other than 99, and are not the signed-in user.
                        mainMenu = new MenuScreen(this, 32, "Ngundang Bocah", 0);
                        synchronized(contactList)
                        {
                            for(int i = 0; i < contactList.entryCount; i++)
                            {
                                if(ContactList.getEntry(i).type == 1 && ContactList.getEntry(i).username != null && ContactList.getEntry(i).usernameStatus != 99 && !ContactList.getEntry(i).username.equals(ServerLink.credentials[0]))
                                    mainMenu.addMenuEntry(-1, ContactList.getEntry(i).username, (byte)1, null, -1);
                            }
                        }
                        // An empty list shows an alert that returns to the chat menu (29) instead
                        // of an empty popup.
                        if(mainMenu.size() == 0)
                            showMessage("Ora ono Kontakmu seng urip kabeh do modyar.", inputMode, "Bahaya Mbul", 29, screenState, 21);
                        else
                            menuState = 32;
                    } else
                    if(mainMenu.getText(mainMenu.selectedIndex).equals("Kujum Asik"))
                    {
                        inputMode = 41;
                        showAlert("Kujum Asik", 29, "Ojo Plonga-plongo Mbul...");
                        serverChat.sendTextRequest((short)707, chatPanel.getConversation(chatPanel.selectedIndex).roomId);
                    } else
                    if(mainMenu.getText(mainMenu.selectedIndex).equals("Dupak Ndase"))
                    {
                        inputMode = 39;
                        showAlert("Dupak Ndase", 29, "Ojo Plonga-plongo Mbul...");
                        serverChat.sendTextRequest((short)707, chatPanel.getConversation(chatPanel.selectedIndex).roomId);
                    } else
                    if(mainMenu.getText(mainMenu.selectedIndex).equals("Minggat soko perang"))
                    {
                        showAlert("Minggat soko perang", 0, "Di proses sek Mbul...");
                        serverChat.sendTextRequest((short)704, chatPanel.getConversation(chatPanel.selectedIndex).roomId);
                    } else
                    if(mainMenu.getText(mainMenu.selectedIndex).equals("Nambah neng Kontak"))
                    {
                        // A group chat has no single username, so request 754 is sent with
                        // inputMode 42; otherwise form 4 opens with the chat partner's name filled
                        // in.
                        if(chatPanel.getConversation(chatPanel.selectedIndex).getUsername() == null)
                        {
                            inputMode = 42;
                            showAlert("Grup Perang", 0, "Mugo2 Gelem hehe...");
                            serverChat.sendTextRequest((short)754, chatPanel.getConversation(chatPanel.selectedIndex).roomId);
                        } else
                        {
                            panel = new FormScreen(this, "Nambah Kontak Mig33", 4, chatPanel.getConversation(chatPanel.selectedIndex).getUsername());
                            screenState = 4;
                            menuState = 0;
                        }
                    } else
                    if(mainMenu.getText(mainMenu.selectedIndex).equals("Jeneng Di Blok"))
                    {
                        // Asks first; inputMode 35 makes next on the question block the partner.
                        inputMode = 35;
                        questionDialog = new MenuScreen(this, 22, "Jeneng Di Blok", menuState);
                        questionDialog.setMessage((new StringBuffer("Serius pengen ngeblok Mbul")).append(chatPanel.getConversation(chatPanel.selectedIndex).getUsername()).append(" ?").toString());
                        menuState = 22;
                    } else
                    if(mainMenu.getText(mainMenu.selectedIndex).equals("Metu Soko Kumpul"))
                    {
                        // A type-2 chat is left on the server with request 753; any other
                        // conversation is only closed locally.
                        if(chatPanel.getConversation(chatPanel.selectedIndex).type == 2)
                        {
                            showAlert("Minggat soko perang", 0, "Minggat soko grup...");
                            serverChat.sendTextRequest((short)753, chatPanel.getConversation(chatPanel.selectedIndex).roomId);
                        } else
                        {
                            chatPanel.closeCurrent();
                            menuState = 0;
                        }
                    }
                    repaint();
                    return;

                case 30:
                    showAlert("Dupak Ndase", 0, "Modar pora we...");
                    // Removes the highlighted user from the current room.
                    serverChat.kickFromRoom(mainMenu.getText(mainMenu.selectedIndex), chatPanel.getConversation(chatPanel.selectedIndex).roomId);
                    return;

                case 31:
                {
                    // Row 0 asks for a name to chat with (inputMode 38); any other row opens a
                    // chat with that name right away.
                    if(mainMenu.selectedIndex == 0)
                    {
                        inputMode = 38;
                        showInput("Lebok'ke Jeneng", "", 320, TextField.ANY);
                        return;
                    }
                    // A new Contact is built from the name with field 57 set to it, and the chat
                    // opens with protocol 1.
                    Contact contact = new Contact(mainMenu.getText(mainMenu.selectedIndex), 1, 1, 0);
                    contact.setField(57, mainMenu.getText(mainMenu.selectedIndex));
                    chatPanel.openChat(contact, 1, 1);
                    menuState = 0;
                    repaint();
                    return;
                }

                case 32:
                    showAlert("Ngundang Bocah", menuState, "Lagi bengok-bengok...");
                    // In a room the room id is sent and the username left null; in a private chat
                    // roomId is null and the partner's username is sent.
                    serverChat.inviteToRoom(chatPanel.getConversation(chatPanel.selectedIndex).roomId != null ? null : chatPanel.getConversation(chatPanel.selectedIndex).getUsername(), mainMenu.getText(mainMenu.selectedIndex), chatPanel.getConversation(chatPanel.selectedIndex).roomId);
                    return;

                case 35:
                    // Only when inputMode is 42, set by "Nambah neng Kontak" in a group chat, does
                    // picking a name open form 4 for it.
                    if(inputMode == 42)
                    {
                        panel = new FormScreen(this, "Nambah Kontak Mig33", 4, mainMenu.getText(mainMenu.selectedIndex));
                        screenState = 4;
                        menuState = 0;
                    }
                    repaint();
                    return;

                default:
                    // Entries of the fixed menus are matched by their text.
                    if(choice.compareTo("Perang") == 0)
                    {
                        // Lists one entry per way the contact can be reached, and protocol keeps
                        // the last one added. Example: a contact with only an MSN name gives one
                        // entry and opens an MSN chat (protocol 4) at once; two or more entries
                        // open menu 25. With none, protocol stays 1.
                        int protocol = 1;
                        selectedContact = ContactList.getEntry(ContactList.getSelectedIndex());
                        mainMenu = new MenuScreen(this, 25, "Perang", menuState);
                        if(selectedContact.username != null && selectedContact.usernameStatus != 99)
                            mainMenu.addMenuEntry(-1, "mig33 chat", (byte)1, null, -1);
                        if(msnChatEnabled && selectedContact.msnName != null && selectedContact.msnStatus != 99)
                        {
                            mainMenu.addMenuEntry(-1, "MSN chat", (byte)1, null, -1);
                            protocol = 4;
                        }
                        if(yahooChatEnabled && selectedContact.yahooId != null && selectedContact.yahooStatus != 99)
                        {
                            mainMenu.addMenuEntry(-1, "Chat Yahoo!", (byte)1, null, -1);
                            protocol = 6;
                        }
                        if(aimChatEnabled && selectedContact.aimName != null && selectedContact.aimStatus != 99)
                        {
                            mainMenu.addMenuEntry(-1, "Ngrumpi AIM", (byte)1, null, -1);
                            protocol = 5;
                        }
                        if(mainMenu.size() > 1)
                            menuState = 25;
                        else
                            chatPanel.openChat(selectedContact, protocol, 1);
                        repaint();
                        return;
                    }
                    if(choice.compareTo("Ndeloki Detail") == 0)
                    {
                        selectedContact = ContactList.getEntry(ContactList.getSelectedIndex());
                        panel = new FormScreen(this, "Detail Kontak", 9, null);
                        // Only type-0 rows are filled, matched by label; the username row is
                        // filled only when the contact has one.
                        for(int i = 0; i < panel.itemCount(); i++)
                        {
                            if(panel.getItemType(i) == 0)
                            {
                                if(panel.getLabel(i).compareTo("Tampilan Jeneng") == 0)
                                    panel.setValue(i, selectedContact.displayName);
                                else
                                if(panel.getLabel(i).compareTo("mig33 Username") == 0 && selectedContact.username != null)
                                    panel.setValue(i, selectedContact.username);
                                else
                                if(panel.getLabel(i).compareTo("Nomer Telpon") == 0)
                                    panel.setValue(i, selectedContact.phoneNumber);
                                else
                                if(panel.getLabel(i).compareTo("Jeneng MSN") == 0)
                                    panel.setValue(i, selectedContact.msnName);
                                else
                                if(panel.getLabel(i).compareTo("Yahoo! ID") == 0)
                                    panel.setValue(i, selectedContact.yahooId);
                                else
                                if(panel.getLabel(i).compareTo("Jeneng Mu AIM") == 0)
                                    panel.setValue(i, selectedContact.aimName);
                            }
                        }

                        screenState = 9;
                        menuState = 0;
                        repaint();
                        return;
                    }
                    if(choice.compareTo("Siap Mlebu") == 0)
                    {
                        // Request 206 signs in to and 302 signs out of the chosen service with
                        // codes 2, 4 and 3; sign-out sends -1 and false in place of the status and
                        // hideStatus.
                        showAlert("Nyambung", menuState, (new StringBuffer("Nyambung Neng")).append(getServiceName()).toString());
                        serverChat.sendStatus((short)206, serviceId == 85 ? 2 : serviceId == 86 ? 4 : 3, 1, hideStatus);
                        return;
                    }
                    if(choice.compareTo("Siap Metu") == 0)
                    {
                        showAlert("Diskonek", menuState, (new StringBuffer("Diskonek seko")).append(getServiceName()).toString());
                        serverChat.sendStatus((short)302, serviceId == 85 ? 2 : serviceId == 86 ? 4 : 3, -1, false);
                        return;
                    }
                    if(choice.compareTo("Nambah/Edit IM") == 0)
                    {
                        connectStage = 2;
                        // The IM details are fetched once with request 905 before the form can
                        // open; afterwards the form is filled from imRecord fields 15/16, 18/19 or
                        // 21/22, the same fields the form writes on submit.
                        if(imRecord == null)
                        {
                            showAlert("Detail IM", menuState, "Enteni Mbul...");
                            serverChat.sendRequest((short)905);
                            return;
                        }
                        if(serviceId == 85)
                        {
                            panel = new FormScreen(this, "Seting MSN", 22, "MSN");
                            panel.setCredentials(imRecord.getString(15) != null ? imRecord.getString(15) : "", imRecord.getString(16) != null ? imRecord.getString(16) : "");
                        } else
                        if(serviceId == 86)
                        {
                            panel = new FormScreen(this, "Seting Yahoo!", 22, "Yahoo!");
                            panel.setCredentials(imRecord.getString(18) != null ? imRecord.getString(18) : "", imRecord.getString(19) != null ? imRecord.getString(19) : "");
                        } else
                        if(serviceId == 87)
                        {
                            panel = new FormScreen(this, "Seting AIM", 22, "AIM");
                            panel.setCredentials(imRecord.getString(21) != null ? imRecord.getString(21) : "", imRecord.getString(22) != null ? imRecord.getString(22) : "");
                        }
                        screenState = 22;
                        menuState = 0;
                        repaint();
                        return;
                    }
                    if(choice.compareTo("Mbuka Medan Perang") == 0)
                    {
                        // Opening rooms clears the search, page and recent list, and sends the
                        // stored recent names along with the request.
                        roomSearch = null;
                        roomPage = 1;
                        recentRooms.removeAllElements();
                        showAlert("Medan Perang", 0, "Ojo Plonga-plongo Mbul...");
                        serverChat.requestRooms(null, -1, loadRecentNames());
                        return;
                    }
                    if(choice.compareTo("Mbalik") == 0)
                    {
                        // Both toggles change the list while holding its lock, so no other holder
                        // of that lock sees it half changed; collapsing also marks the list
                        // changed.
                        synchronized(contactList)
                        {
                            contactList.setCollapsed(false, ContactList.getSelectedIndex());
                        }
                        menuState = 0;
                        repaint();
                        return;
                    }
                    if(choice.compareTo("Collapse") == 0)
                    {
                        synchronized(contactList)
                        {
                            contactList.setCollapsed(true, ContactList.getSelectedIndex());
                            ContactList.setChanged(true);
                        }
                        menuState = 0;
                        repaint();
                        return;
                    }
                    if(choice.compareTo("Mbusek Kontak") == 0)
                    {
                        // inputMode 21 makes next on the question delete the contact with request
                        // 406; the warning gains a sentence when the contact has an MSN name or a
                        // Yahoo! ID.
                        inputMode = 21;
                        selectedContact = ContactList.getEntry(ContactList.getSelectedIndex());
                        questionDialog = new MenuScreen(this, 22, "Mbusek Kontak?", menuState);
                        questionDialog.setMessage((new StringBuffer("Kowe meh mbusek \"")).append(selectedContact.displayName).append("\" seko kontakmu.").append(selectedContact.msnName == null && selectedContact.yahooId == null ? "" : "Kontakmu neng desktop melu dihapus lho. ").toString());
                        menuState = 22;
                        repaint();
                        return;
                    }
                    if(choice.compareTo("Mbusek Grup") == 0)
                    {
                        selectedGroup = ContactList.getEntry(ContactList.getSelectedIndex());
                        // A group can be deleted only when it has no members and is not the last
                        // group; otherwise an alert returning to groupMenu states which rule
                        // failed. inputMode 22 makes next send request 409.
                        if(selectedGroup.memberCount == 0)
                        {
                            if(contactList.getGroups().size() > 1)
                            {
                                inputMode = 22;
                                questionDialog = new MenuScreen(this, 22, "Mbusek Grup?", menuState);
                                questionDialog.setMessage((new StringBuffer("Kowe meh mbusek grup to Mbul \"")).append(selectedGroup.groupName).append("\" seko kontakmu.").toString());
                                menuState = 22;
                            } else
                            {
                                showMessage("Kowe Kudu Duwe Grup sek Mbul.", inputMode, "Bahaya Mbul", 2, screenState, 21);
                            }
                        } else
                        {
                            showMessage("Grup kudu kosong, ojo nganti unu cing ngumpet. Hahu!", inputMode, "Bahaya Mbul", 2, screenState, 21);
                        }
                        repaint();
                        return;
                    }
                    if(choice.compareTo("Minggat") == 0)
                    {
                        // Request 300 signs out; the progress popup's return state is 0.
                        showAlert("Minggat", 0, "Minggat cepet.....");
                        serverChat.sendRequest((short)300);
                        return;
                    }
                    if(choice.compareTo("Seng Baurekso") == 0)
                    {
                        screenState = 1;
                        menuState = 0;
                        repaint();
                        return;
                    }
                    if(choice.compareTo("Telpon") == 0)
                    {
                        // Without activation the user is asked to activate first: inputMode 23
                        // makes next open screen 41, and addAsContact true makes that screen's
                        // skip row go back to the list.
                        if(activated)
                        {
                            boolean numberFilled = false;
                            screenState = 17;
                            menuState = 0;
                            panel = new FormScreen(this, "Telpon", 17, null);
                            Contact entry = ContactList.getEntry(ContactList.getSelectedIndex());
                            for(int i = 0; i < panel.itemCount(); i++)
                            {
                                if(panel.getItemType(i) == 0)
                                {
                                    // The destination row gets the contact's phone number only for
                                    // a type-1 entry that has one; the own-number row always gets
                                    // ownNumber.
                                    if(panel.getLabel(i) != null && panel.getLabel(i).equals("Nomer Tujuan"))
                                    {
                                        if(entry.type == 1 && entry.phoneNumber != null)
                                        {
                                            panel.setValue(i, entry.phoneNumber);
                                            numberFilled = true;
                                        }
                                    } else
                                    if(panel.getLabel(i) != null && panel.getLabel(i).equals("Nomer Aslimu"))
                                    {
                                        panel.setValue(i, ownNumber);
                                        if(numberFilled)
                                        {
                                            // Focus the next button once both numbers are known.
                                            for(; panel.getItemType(i) != 5; i++);
                                            panel.setSelectedIndex(i);
                                        }
                                    }
                                }
                            }

                        } else
                        {
                            addAsContact = true;
                            questionDialog = new MenuScreen(this, 22, "Berita", menuState);
                            questionDialog.setMessage("Kowe kudu ngaktifke akunmu ndhisik.");
                            menuState = 22;
                            inputMode = 23;
                        }
                        repaint();
                        return;
                    }
                    if(choice.compareTo("Nambah Kontak") == 0)
                    {
                        screenState = 3;
                        menuState = 0;
                        repaint();
                        return;
                    }
                    if(choice.compareTo("Ngajak Konco") == 0)
                    {
                        screenState = 23;
                        menuState = 0;
                        repaint();
                        return;
                    }
                    // "Nambah Grup" and "Ganti Jeneng Grup" skip this chain of text matches and go
                    // to the name input at the end of the branch.
                    if(choice.compareTo("Nambah Grup") != 0 && choice.compareTo("Ganti Jeneng Grup") != 0)
                    {
                        if(choice.compareTo("Kirim SMS") == 0)
                        {
                            // An SMS takes two text boxes: the text first (mode 1), then the
                            // number (mode 2), prefilled with the contact's number when the entry
                            // is a contact.
                            if(activated)
                            {
                                inputMode = 1;
                                selectedContact = null;
                                selectedGroup = null;
                                if(ContactList.getEntry(ContactList.getSelectedIndex()).type == 1)
                                    selectedContact = ContactList.getEntry(ContactList.getSelectedIndex());
                                menuState = 0;
                                showInput("Kirim Layang", "", 160, TextField.ANY);
                                return;
                            }
                            addAsContact = true;
                            inputMode = 23;
                            questionDialog = new MenuScreen(this, 22, "Berita", menuState);
                            questionDialog.setMessage("Kowe kudu ngaktifke akunmu ndhisik.");
                            menuState = 22;
                            repaint();
                            return;
                        }
                        if(choice.compareTo("Setingan") == 0)
                        {
                            menuState = 3;
                            settingsMenu.resetSelection();
                            // Entry 3 shows the connection mode in effect now.
                            settingsMenu.setMenuEntry(3, -1, "Current Conn.", (byte)2, Main.connectionMode == Main.httpMode ? "HTTP" : "TCP", -1);
                            repaint();
                            return;
                        }
                        if(choice.compareTo("Pindah soko Grup") == 0)
                        {
                            // The contact is kept for doneCmd, which moves it to the picked group.
                            selectedContact = ContactList.getEntry(ContactList.getSelectedIndex());
                            showGroupPicker("Nambah Grup", menuState);
                            menuState = 8;
                            repaint();
                            return;
                        }
                        if(choice.compareTo("Ngrubah Alasan") == 0)
                        {
                            // Presence entries carry ids 10, 11, 12 and 14, which the select case
                            // for menuState 9 maps to the values sent.
                            mainMenu = new MenuScreen(this, 9, "Alasan", 0);
                            mainMenu.addMenuEntry(10, "Urip", (byte)1, null, -1);
                            mainMenu.addMenuEntry(11, "Sok Repot", (byte)1, null, -1);
                            mainMenu.addMenuEntry(12, "Sok Sibuk", (byte)1, null, -1);
                            mainMenu.addMenuEntry(14, "Ngumpet", (byte)1, null, -1);
                            menuState = 9;
                            repaint();
                            return;
                        }
                        if(choice.compareTo("IM liane") == 0)
                        {
                            mainMenu = new MenuScreen(this, 27, "IMs", 0);
                            mainMenu.addMenuEntry(-1, "MSN", (byte)1, null, -1);
                            mainMenu.addMenuEntry(-1, "Yahoo!", (byte)1, null, -1);
                            mainMenu.addMenuEntry(-1, "AIM", (byte)1, null, -1);
                            menuState = 27;
                            repaint();
                            return;
                        }
                        if(choice.compareTo("Simpen Kunci") == 0)
                        {
                            // Flips option 1 between 0 and 1 and refreshes entry 0 from the stored
                            // value.
                            storeOption(1, loadOption(1) == 1 ? 0 : 1);
                            settingsMenu.setMenuEntry(0, -1, "Simpen Kunci", (byte)1, loadOption(1) == 1 ? "ON" : "OFF", -1);
                            menuState = 3;
                            repaint();
                            return;
                        }
                        if(choice.compareTo("Musik") == 0)
                        {
                            // Music off is stored as 2, not 0; only 1 reads as ON.
                            storeOption(2, loadOption(2) == 1 ? 2 : 1);
                            settingsMenu.setMenuEntry(1, -1, "Musik", (byte)1, loadOption(2) == 1 ? "ON" : "OFF", -1);
                            menuState = 3;
                            repaint();
                            return;
                        }
                        if(choice.compareTo("Duwit Ku") == 0)
                        {
                            showSavingsMenu();
                            repaint();
                            return;
                        }
                        if(choice.compareTo("Tabungan Ku") == 0)
                        {
                            // Request 901 asks for the balance.
                            showAlert("Nguripke Akun", menuState, "Jek piro yo duitku...");
                            serverChat.sendRequest((short)901);
                            return;
                        }
                        if(choice.compareTo("Mbenak'ke Kunci") == 0)
                        {
                            screenState = 5;
                            menuState = 0;
                            repaint();
                            return;
                        }
                        if(choice.compareTo("Isi") == 0)
                        {
                            screenState = 25;
                            menuState = 0;
                            repaint();
                            return;
                        }
                        if(choice.compareTo("Mbuang IM") == 0)
                        {
                            // The question returns to the per-service menu (24); inputMode 30
                            // makes next clear the service's stored name and password.
                            inputMode = 30;
                            questionDialog = new MenuScreen(this, 22, "Mbuang IM", 24);
                            questionDialog.setMessage((new StringBuffer("Mbuang")).append(getServiceName()).append(" IM ape dibuang kabeh").append(getServiceName()).append(" ").toString());
                            menuState = 22;
                            repaint();
                            return;
                        }
                        if(choice.compareTo("Blok Musuh") == 0)
                        {
                            showAlert("Blok Musuh", menuState, "Ojo Plonga-plongo Mbul...");
                            serverChat.requestBlockList();
                            return;
                        }
                        // Any other text does nothing.
                        break;
                    }
                    if(choice.compareTo("Nambah Grup") == 0)
                    {
                        // Mode 0 adds a group and mode 10 renames selectedGroup; both are read
                        // when next is pressed in the box.
                        inputMode = 0;
                    } else
                    if(choice.compareTo("Ganti Jeneng Grup") == 0)
                    {
                        inputMode = 10;
                        selectedGroup = ContactList.getEntry(ContactList.getSelectedIndex());
                    }
                    menuState = 0;
                    showInput(choice.equals("Nambah Grup") ? "Grup Jeneng" : "Jeneng Grup Anyar", "", 320, TextField.ANY);
                    return;
                }
            }
        } else
        {
            // Opens a fresh text box for a chat message; it carries sendCmd instead of next, but
            // send is handled in the same branch as next, with inputMode 7.
            if(command == writeCmd)
            {
                inputMode = 7;
                menuState = 0;
                inputBox = new TextBox("", "", 320, TextField.ANY);
                inputBox.addCommand(sendCmd);
                inputBox.addCommand(backCmd);
                inputBox.setCommandListener(this);
                inputBox.setTitle("Nulis Pesen:");
                display.setCurrent(inputBox);
                curCommand = sendCmd;
                return;
            }
            if(command != nextCmd && command != sendCmd)
            {
                // doneCmd confirms the group picker; the screen under it says which action the
                // picked group finishes.
                if(command == doneCmd)
                {
                    if(screenState == 3)
                    {
                        // From form 3's phone row: the display name is still in the text box and
                        // the number in smsText, both left by the mode 4 and 5 steps.
                        if(panel.getLabel(panel.selectedIndex).equals("Nomer Telpon"))
                        {
                            showAlert("Nambah Kontak", 8, "Di proses sek Mbul...");
                            serverChat.addContact(inputBox.getString(), smsText, null, null, null, null, groupPicker.getTag(groupPicker.selectedIndex), false);
                            return;
                        }
                    } else
                    {
                        if(screenState == 10)
                        {
                            // From the list: moves selectedContact to the picked group.
                            showAlert("Pindah soko Grup", 8, "Di proses sek Mbul...");
                            serverChat.moveContact(selectedContact.id, groupPicker.getTag(groupPicker.selectedIndex));
                            return;
                        }
                        if(screenState == 4)
                        {
                            // From form 4: smsText holds the username and addAsContact the "Golek
                            // Nomer" choice, both set on submit.
                            showAlert("Nambah Kontak", 0, "Di proses sek Mbul...");
                            serverChat.addContact(null, null, smsText, null, null, null, groupPicker.getTag(groupPicker.selectedIndex), addAsContact);
                            return;
                        }
                        if(screenState == 8)
                        {
                            // From a contact request: accepts the first queued request with the
                            // choices read from its checkboxes.
                            showAlert("Nompo Kontak", 0, "Di proses sek Mbul...");
                            serverChat.acceptContact(pendingContacts.firstElement().toString(), addAsContact, findNumber, groupPicker.getTag(groupPicker.selectedIndex));
                            return;
                        }
                    }
                } else
                if(command == editCmd)
                {
                    // 50 stays only for form 4, whose fields are written back by the mode 50 case,
                    // which lowercases usernames.
                    inputMode = 50;
                    switch(screenState)
                    {
                    case 4:
                    case 9:
                    case 15:
                    case 22:
                    case 30:
                        // Only type 0 and 1 rows open a text box; type-6 rows toggle their check,
                        // and other types do nothing.
                        if(panel.getItemType(panel.selectedIndex) != 0 && panel.getItemType(panel.selectedIndex) != 1)
                        {
                            if(panel.getItemType(panel.selectedIndex) == 6)
                            {
                                panel.setChecked(panel.selectedIndex, !panel.isChecked(panel.selectedIndex));
                                repaint();
                                return;
                            }
                            break;
                        }
                        if(screenState == 9)
                            inputMode = 11;
                        else
                        if(screenState == 15)
                            inputMode = 9;
                        else
                        if(screenState == 22)
                            inputMode = 25;
                        else
                        if(screenState == 30)
                            inputMode = 27;
                        // The text box starts with the field's value, or "" when it has none;
                        // "Nomer Telpon" gets the phone-number keypad and "Kunci" a password box.
                        showInput(panel.getLabel(panel.selectedIndex), panel.getValue(panel.selectedIndex) != null ? panel.getValue(panel.selectedIndex) : "", 320, panel.getLabel(panel.selectedIndex).equals("Nomer Telpon") ? TextField.PHONENUMBER : panel.getLabel(panel.selectedIndex).equals("Kunci") ? TextField.PASSWORD : TextField.ANY);
                        return;

                    case 8:
                        // The contact request page only has checkboxes to toggle.
                        infoPanel.setChecked(infoPanel.selectedIndex, !infoPanel.isChecked(infoPanel.selectedIndex));
                        repaint();
                        return;

                    default:
                    {
                        // Other forms write back with mode 27, except the call, code and
                        // lost-details forms, which use 6, 15 and 24 and the phone keypad.
                        inputMode = 27;
                        int constraints = TextField.ANY;
                        if(screenState == 23)
                        {
                            if(panel.getLabel(panel.selectedIndex).equals("Nomer Telpon"))
                                constraints = TextField.PHONENUMBER;
                        } else
                        if(screenState == 17)
                        {
                            inputMode = 6;
                            constraints = TextField.PHONENUMBER;
                        } else
                        if(screenState == 29)
                        {
                            if(!panel.getLabel(panel.selectedIndex).equals("Jeneng Kartu Kredit") && !panel.getLabel(panel.selectedIndex).equals("Nomer Kartu Kredit"))
                                constraints = TextField.NUMERIC;
                        } else
                        if(screenState == 40)
                        {
                            inputMode = 15;
                            constraints = TextField.PHONENUMBER;
                        } else
                        if(screenState == 14)
                        {
                            inputMode = 24;
                            constraints = TextField.PHONENUMBER;
                        } else
                        if(screenState == 38 ? !panel.getLabel(panel.selectedIndex).equals("Jeneng seng Nompo") : screenState == 13 && panel.getLabel(panel.selectedIndex).equals("Port"))
                        {
                            constraints = TextField.NUMERIC;
                        }
                        showInput(panel.getLabel(panel.selectedIndex), panel.getValue(panel.selectedIndex) != null ? panel.getValue(panel.selectedIndex) : "", 320, constraints);
                        return;
                    }
                    }
                } else
                if(command == leaveCmd)
                {
                    // From the login or connection screen leaving quits the app; elsewhere it
                    // signs out with request 300.
                    if(screenState != 15 && screenState != 42)
                    {
                        showAlert("Minggat", 0, "Minggat Cepet.....");
                        serverChat.sendRequest((short)300);
                        return;
                    }
                    midlet.quit();
                }
            } else
            {
                // next or send with a popup open: inputMode says what the popup was for.
                if(menuState > 0)
                {
                    switch(inputMode)
                    {
                    // Plain acknowledgements close the popup; mode 12 also returns to the login
                    // screen.
                    case 12:
                    case 16:
                    case 26:
                    case 44:
                        menuState = 0;
                        if(inputMode == 12)
                            screenState = 15;
                        break;

                    // After the notice the sign-in checks continue at stage 3.
                    case 14:
                        pendingAlert = null;
                        menuState = 0;
                        inputMode = 0;
                        selectService(3);
                        break;

                    // A code typed while a popup is open is sent as request 205; an empty box does
                    // nothing. With no popup the same mode is a plain field write-back.
                    case 15:
                        if(inputBox.getString() != null && inputBox.getString().length() > 0)
                        {
                            trimInput();
                            showAlert("Kirim Kode", 0, "Njaluk Kode Autentik...");
                            serverChat.sendTextRequest((short)205, inputBox.getString());
                        }
                        return;

                    // Mode 18: when the screen came from the sign-in checks (addAsContact false)
                    // they continue at stage 1; otherwise the list is shown.
                    case 18:
                        if(!addAsContact)
                        {
                            selectService(1);
                            break;
                        }
                        addAsContact = false;
                        screenState = 10;
                        menuState = 0;
                        break;

                    case 19:
                        menuState = 3;
                        break;

                    case 20:
                        selectService(1);
                        break;

                    case 21:
                        showAlert("Mbusek Kontak", 0, "Di proses sek Mbul...");
                        // Deletes selectedContact by its id.
                        serverChat.sendIdRequest((short)406, selectedContact.id);
                        return;

                    case 22:
                        showAlert("Mbusek Grup", 0, "Di proses sek Mbul...");
                        serverChat.sendIdRequest((short)409, selectedGroup.groupId);
                        return;

                    case 23:
                        screenState = 41;
                        menuState = 0;
                        break;

                    case 29:
                        showAlert("Telpon", 0, "Njaluk tlp Balik..");
                        serverChat.requestCallback(smsText, phoneNumber, 0);
                        break;

                    case 30:
                        // Clears the service's name and password fields with empty strings in
                        // imRecord, creating it as a packet 906 if it was never fetched, and sends
                        // it; connectStage 3 marks a removal.
                        connectStage = 3;
                        if(imRecord == null)
                            imRecord = new Packet((short)906);
                        if(serviceId == 85)
                        {
                            showAlert("Mbuang IM", menuState, "Mbuang MSN...");
                            imRecord.addField(new PacketField(15, ""));
                            imRecord.addField(new PacketField(16, ""));
                        } else
                        if(serviceId == 86)
                        {
                            showAlert("Mbuang IM", menuState, "Mbuang Yahoo!...");
                            imRecord.addField(new PacketField(18, ""));
                            imRecord.addField(new PacketField(19, ""));
                        } else
                        if(serviceId == 87)
                        {
                            showAlert("Mbuang IM", menuState, "Mbuang AIM...");
                            imRecord.addField(new PacketField(21, ""));
                            imRecord.addField(new PacketField(22, ""));
                        }
                        serverChat.sendImSettings();
                        break;

                    case 34:
                        showSavingsMenu();
                        break;

                    case 35:
                        // Blocks the chat partner; the progress popup returns to the chat menu.
                        showAlert("Jeneng Di Blok", 29, "Di proses sek Mbul...");
                        serverChat.setBlocked(chatPanel.getConversation(chatPanel.selectedIndex).getUsername(), true);
                        break;

                    case 38:
                        // Reached with menu 31 still open: the typed name is lowercased and a chat
                        // opened with it; an empty box does nothing.
                        if(inputBox.getString() != null && inputBox.getString().length() > 0)
                        {
                            Contact contact = new Contact(inputBox.getString().toLowerCase(), 1, 1, 0);
                            contact.setField(57, inputBox.getString().toLowerCase());
                            chatPanel.openChat(contact, 1, 1);
                            display.setCurrent(this);
                        }
                        break;

                    case 43:
                        // Closes the news confirm by restoring its return state.
                        menuState = confirmDialog.returnState;
                        break;

                    // Both two-step forms pass here after their first step: the popup closes and
                    // next is replayed on the form, which now sees inputMode 45 or 46 and sends
                    // the final request.
                    case 45:
                    case 46:
                        menuState = 0;
                        commandAction(nextCmd, this);
                        break;
                    }
                    repaint();
                    return;
                }
                // next or send in a text box with no popup: the typed value is used according to
                // inputMode.
                if(display.getCurrent() == inputBox)
                {
                    switch(inputMode)
                    {
                    case 0:
                    case 10:
                        // Empty names are ignored and the box stays in front.
                        if(inputBox.getString() != null && inputBox.getString().length() > 0)
                        {
                            if(inputMode == 0)
                            {
                                showAlert("Nambah Grup", 0, "Di proses sek Mbul...");
                                serverChat.addGroup(inputBox.getString());
                                return;
                            }
                            if(inputMode == 10)
                            {
                                showAlert("Benak'ke", 0, "Di proses sek Mbul...");
                                serverChat.renameGroup(inputBox.getString(), selectedGroup.groupId);
                            }
                        }
                        return;

                    case 1:
                        // The SMS text is kept in smsText while the number is asked for.
                        smsText = inputBox.getString();
                        inputMode = 2;
                        showInput("Nomer Telpon", selectedContact != null && selectedContact.phoneNumber != null ? selectedContact.phoneNumber : "", 320, TextField.PHONENUMBER);
                        return;

                    case 2:
                        if(inputBox.getString() != null && inputBox.getString().length() > 0)
                        {
                            trimInput();
                            showAlert("SMS", 0, "Jek Ngirim sms...");
                            // Sends message type 2 to the typed number with smsText as the body.
                            serverChat.sendMessage((short)2, inputBox.getString(), -1, smsText);
                        }
                        return;

                    case 4:
                        // The number is kept in smsText and the display name asked for next (mode
                        // 5); an empty number keeps the box open.
                        if(inputBox.getString().length() > 0)
                        {
                            trimInput();
                            smsText = inputBox.getString();
                            inputMode = 5;
                            showInput("Tampilan Jeneng", "", 320, TextField.ANY);
                        }
                        return;

                    case 5:
                        // The display name stays in the text box; with more than one group the
                        // picker opens and doneCmd finishes, otherwise the only group's tag is
                        // used now.
                        if(showGroupPicker("Nambah Grup", menuState) > 1)
                        {
                            menuState = 8;
                            break;
                        }
                        showAlert("Nambah Kontak", 0, "Di proses sek Mbul...");
                        serverChat.addContact(inputBox.getString(), smsText, null, null, null, null, groupPicker.getTag(0), false);
                        return;

                    case 6:
                    case 8:
                    case 9:
                    case 11:
                    case 15:
                    case 24:
                    case 25:
                    case 27:
                        // The field titled "Jeneng Mu" is stored lowercased; other fields lose a
                        // trailing NUL from phone input first.
                        if(inputBox.getTitle().equals("Jeneng Mu"))
                        {
                            panel.setValue(panel.selectedIndex, inputBox.getString().toLowerCase());
                            break;
                        }
                        trimInput();
                        panel.setValue(panel.selectedIndex, inputBox.getString());
                        break;

                    case 7:
                    {
                        // Messages are trimmed and empty ones ignored, which returns without
                        // leaving the text box.
                        String text = inputBox.getString().trim();
                        if(text.length() > 0)
                        {
                            synchronized(chatPanel)
                            {
                                Conversation conversation = chatPanel.getConversation(chatPanel.selectedIndex);
                                // The message is added to the conversation as sent by the
                                // signed-in user before it goes out, so it shows while the send is
                                // under way.
                                conversation.addMessage(0, ServerLink.credentials[0], text);
                                // Room chats go by room id; contact chats by the contact id and
                                // the name for the chat's protocol; a chat with neither uses the
                                // username and id -1.
                                if(conversation.roomId != null)
                                {
                                    serverChat.sendRoomMessage((short)conversation.protocol, conversation.roomId, text, conversation.type);
                                } else
                                if(conversation.getContactId() != -1)
                                {
                                    String recipient = null;
                                    switch(conversation.protocol)
                                    {
                                    case 1:
                                        recipient = conversation.getUsername();
                                        break;

                                    case 4:
                                        recipient = conversation.getMsnName();
                                        break;

                                    case 5:
                                        recipient = conversation.getAimName();
                                        break;

                                    case 6:
                                        recipient = conversation.getYahooName();
                                        break;
                                    }
                                    serverChat.sendMessage((short)conversation.protocol, recipient, conversation.getContactId(), text);
                                } else
                                if(conversation.getUsername() != null)
                                {
                                    serverChat.sendMessage((short)conversation.protocol, conversation.getUsername(), -1, text);
                                }
                            }
                            screenState = 6;
                            break;
                        }
                        return;
                    }

                    case 13:
                        // A non-empty code is sent with request 204.
                        if(inputBox.getString() != null && inputBox.getString().length() > 0)
                        {
                            showAlert("Nambah Kontak", 0, "Di proses sek Mbul...");
                            serverChat.sendTextRequest((short)204, inputBox.getString());
                        }
                        break;

                    // Adds a contact by MSN, Yahoo! or AIM name, chosen by the highlighted row's
                    // label, with surrounding spaces trimmed; each service's name goes into its
                    // own argument position.
                    case 31:
                        if(inputBox.getString() != null && inputBox.getString().length() > 0)
                        {
                            if(panel.getLabel(panel.selectedIndex).equals("MSN"))
                            {
                                showAlert("Nambah Kontak", 0, "Di proses sek Mbul...");
                                serverChat.addContact(null, null, null, null, inputBox.getString().trim(), null, -1, false);
                            } else
                            if(panel.getLabel(panel.selectedIndex).equals("Yahoo!"))
                            {
                                showAlert("Nambah Kontak", 0, "Di proses sek Mbul...");
                                serverChat.addContact(null, null, null, null, null, inputBox.getString().trim(), -1, false);
                            } else
                            if(panel.getLabel(panel.selectedIndex).equals("AIM"))
                            {
                                showAlert("Nambah Kontak", 0, "Di proses sek Mbul...");
                                serverChat.addContact(null, null, null, inputBox.getString().trim(), null, null, -1, false);
                            }
                        }
                        return;

                    case 50:
                        // Usernames and recipient names are lowercased; other fields are stored as
                        // typed.
                        if(!panel.getLabel(panel.selectedIndex).equals("mig33 Username") && !panel.getLabel(panel.selectedIndex).equals("Jeneng seng Nompo"))
                        {
                            panel.setValue(panel.selectedIndex, inputBox.getString());
                            break;
                        }
                        panel.setValue(panel.selectedIndex, inputBox.getString().toLowerCase());
                        break;
                    }
                    // After the write-back the canvas returns and the form repaints with the new
                    // value.
                    display.setCurrent(this);
                    repaint();
                    return;
                }
                // next on a form: the highlighted row's label says whether it is an action row or
                // the submit row.
                switch(screenState)
                {
                case 3:
                case 4:
                case 5:
                case 9:
                case 11:
                case 13:
                case 14:
                case 15:
                case 17:
                case 22:
                case 23:
                case 25:
                case 27:
                case 29:
                case 30:
                case 34:
                case 38:
                case 40:
                case 41:
                    // A fresh alert per attempt collects the messages of this attempt only; it is
                    // shown only if validation fails.
                    alertDialog = new MenuScreen(this, 21, "Bubrah", 0);
                    // "Tulung?" sends a help request whose topic number depends on the form.
                    if(panel.getLabel(panel.selectedIndex).compareTo("Tulung?") == 0)
                    {
                        if(screenState == 17)
                        {
                            showAlert("Telpon", 0, "Sabar Mbul....");
                            serverChat.requestHelp(4);
                        } else
                        if(screenState == 30)
                        {
                            showAlert("Pendaftaran", 0, "Sabar Mbul....");
                            serverChat.requestHelp(5);
                        } else
                        if(screenState == 11)
                        {
                            showAlert("Gawe Medan", 0, "Sabar Mbul....");
                            serverChat.requestHelp(2);
                        } else
                        if(screenState == 34)
                        {
                            showAlert("Golek Medan perang", 0, "Sabar Mbul....");
                            serverChat.requestHelp(1);
                        } else
                        if(screenState == 27)
                        {
                            showAlert("Vocer/opo Kartu", 0, "Sabar Mbul....");
                            serverChat.requestHelp(6);
                        } else
                        if(screenState == 38)
                        {
                            showAlert("Kirim Duit", 0, "Sabar Mbul....");
                            serverChat.requestHelp(17);
                        } else
                        if(screenState == 29)
                        {
                            showAlert("Kartu Kredit", 0, "Sabar Mbul....");
                            serverChat.requestHelp(3);
                        }
                    } else
                    if(panel.getLabel(panel.selectedIndex).equals("mig33"))
                    {
                        // That row switches to form 4, which adds a contact by username.
                        screenState = 4;
                    } else
                    {
                        // The phone row of type 5 starts the phone-contact steps (modes 4 and 5).
                        if(panel.getLabel(panel.selectedIndex).equals("Nomer Telpon") && panel.getItemType(panel.selectedIndex) == 5)
                        {
                            inputMode = 4;
                            showInput("Nomer Telpon", "", 320, TextField.PHONENUMBER);
                            return;
                        }
                        // The MSN, AIM and Yahoo! rows ask for that service's name with mode 31;
                        // the Yahoo! row does so only on form 3.
                        if(panel.getLabel(panel.selectedIndex).equals("MSN"))
                        {
                            inputMode = 31;
                            showInput("Jeneng MSN", "", 320, TextField.ANY);
                            return;
                        }
                        if(panel.getLabel(panel.selectedIndex).equals("AIM"))
                        {
                            inputMode = 31;
                            showInput("Jeneng Mu AIM", "", 320, TextField.ANY);
                            return;
                        }
                        if(panel.getLabel(panel.selectedIndex).equals("Yahoo!") && screenState == 3)
                        {
                            inputMode = 31;
                            showInput("Yahoo! ID", "", 320, TextField.ANY);
                            return;
                        }
                        if(panel.getLabel(panel.selectedIndex).equals("Tipe Koneksi"))
                        {
                            // Marks that the connection type was chosen, which retitles screen 42
                            // and changes its softkeys.
                            connectionTypeChosen = true;
                            screenState = 42;
                            repaint();
                            return;
                        }
                        if(panel.getLabel(panel.selectedIndex).equals("Lebok'ke Kode"))
                        {
                            inputMode = 13;
                            showInput("Lebok'ke Kode", "", 320, TextField.NUMERIC);
                            return;
                        }
                        if(panel.getLabel(panel.selectedIndex).equals("Kirim Kode"))
                        {
                            screenState = 40;
                        } else
                        if(panel.getLabel(panel.selectedIndex).equals("Eleng'ke kapan-kapan"))
                        {
                            // The skip row on the activation screen: when opened by the sign-in
                            // checks they continue at stage 2; otherwise it returns to the list.
                            if(!addAsContact)
                            {
                                selectService(2);
                            } else
                            {
                                addAsContact = false;
                                screenState = 10;
                            }
                        } else
                        if(panel.getLabel(panel.selectedIndex).equals("Nek lali Kunci"))
                        {
                            screenState = 14;
                        } else
                        if(panel.getLabel(panel.selectedIndex).equals("Kartu Kredit"))
                        {
                            screenState = 29;
                        } else
                        if(panel.getLabel(panel.selectedIndex).equals("Vocer/opo Kartu"))
                        {
                            screenState = 27;
                        } else
                        if(panel.getLabel(panel.selectedIndex).equals("Daftar"))
                        {
                            screenState = 30;
                        } else
                        if(!panel.getLabel(panel.selectedIndex).equals("Kirim Duit"))
                        {
                            // Collect the form fields, stopping at the first missing required one.
                            boolean valid = true;
                            boolean lookupNumber = false;
                            String userName = null;
                            String password = null;
                            String phone = null;
                            String destination = null;
                            String source = null;
                            String cardNumber = null;
                            String expiry = null;
                            String cvn = null;
                            String newPassword = null;
                            String roomName = null;
                            String username = null;
                            String displayName = null;
                            String msnName = null;
                            String voucherNumber = null;
                            String amount = null;
                            String yahooId = null;
                            String server = null;
                            String port = null;
                            String aimName = null;
                            // Scans every row once, keeping each known field's value; the first
                            // required field that is empty adds a message to alertDialog and stops
                            // the scan.
                            for(int i = 0; i < panel.itemCount(); i++)
                            {
                                String label = panel.getLabel(i);
                                String value = panel.getValue(i);
                                // A field counts as filled only when it is non-null and not empty.
                                boolean filled = value != null && value.length() > 0;
                                if(panel.getItemType(i) == 0)
                                {
                                    if(label.equals("Jeneng Mu") || label.equals("Jeneng seng Nompo"))
                                    {
                                        if(!filled)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                        userName = value;
                                        // On the login form the name field also fills username,
                                        // which login reads.
                                        if(screenState == 15)
                                            username = value;
                                    } else
                                    if(label.equals("Tampilan Jeneng") || label.equals("Jeneng Kartu Kredit"))
                                    {
                                        if(!filled)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                        displayName = value;
                                    } else
                                    if(label.equals("mig33 Username"))
                                    {
                                        // On the detail form 9 an empty username, phone or amount
                                        // is allowed; on every other form it stops the scan.
                                        if(filled)
                                        {
                                            username = value;
                                        } else
                                        if(screenState != 9)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                    } else
                                    if(label.equals(amountLabel))
                                    {
                                        if(filled)
                                        {
                                            amount = value;
                                        } else
                                        if(screenState != 9)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                    } else
                                    if(label.equals("Jeneng seng Nompo"))
                                    {
                                        if(filled)
                                        {
                                            voucherNumber = value;
                                        } else
                                        if(screenState != 9)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                    } else
                                    if(label.equals("Jeneng MSN"))
                                    {
                                        // The three IM names are optional on every form.
                                        if(filled)
                                            msnName = value;
                                    } else
                                    if(label.equals("Jeneng Mu AIM"))
                                    {
                                        if(filled)
                                            aimName = value;
                                    } else
                                    if(label.equals("Yahoo! ID"))
                                    {
                                        if(filled)
                                            yahooId = value;
                                    } else
                                    if(label.equals("Kunci"))
                                    {
                                        if(!filled)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                        password = value;
                                    } else
                                    if(label.equals("Nomer Telpon"))
                                    {
                                        if(filled)
                                        {
                                            phone = value;
                                        } else
                                        if(screenState != 9)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                    } else
                                    if(label.equals("Nomer Tujuan"))
                                    {
                                        if(!filled)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                        destination = value;
                                    } else
                                    if(label.equals("Nomer Aslimu"))
                                    {
                                        if(!filled)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                        source = value;
                                    } else
                                    if(label.equals("Nomer Kartu Kredit"))
                                    {
                                        if(!filled)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                        cardNumber = value;
                                    } else
                                    if(label.equals("Expiry Date (MMYY)"))
                                    {
                                        if(!filled)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                        expiry = value;
                                    } else
                                    if(label.equals("Verification N0. (CVN)"))
                                    {
                                        if(!filled)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                        cvn = value;
                                    } else
                                    if(label.equals("Kunci Anyar"))
                                    {
                                        if(!filled)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                        newPassword = value;
                                    } else
                                    if(label.equals("Jeneng Medan") || label.equals("Jeneng Medan Anyar"))
                                    {
                                        if(!filled)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                        roomName = value;
                                    } else
                                    if(label.equals("Nomer"))
                                    {
                                        if(!filled)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                        voucherNumber = value;
                                    } else
                                    if(label.equals("Server"))
                                    {
                                        if(!filled)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                        server = value;
                                    } else
                                    if(label.equals("Port"))
                                    {
                                        if(!filled)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                        port = value;
                                    }
                                } else
                                if(panel.getItemType(i) == 1)
                                {
                                    if(label.equals("Kunci"))
                                    {
                                        if(!filled)
                                        {
                                            valid = false;
                                            alertDialog.appendMessage((new StringBuffer(String.valueOf(label))).append(" is required.").toString());
                                            break;
                                        }
                                        password = value;
                                    }
                                } else
                                if(panel.getItemType(i) == 6)
                                {
                                    if(value.equals("TC"))
                                    {
                                        // The terms box must be checked for the form to pass.
                                        if(!panel.isChecked(i))
                                        {
                                            valid = false;
                                            alertDialog.appendMessage("Kowe setuju syarat-syarate mbah dukun. a.a (wap.site.example)");
                                            break;
                                        }
                                    } else
                                    if(value.equals("Golek Nomer"))
                                    {
                                        lookupNumber = panel.isChecked(i);
                                    } else
                                    if(value.equals("Simpen Kunci"))
                                    {
                                        storeOption(1, panel.isChecked(i) ? 1 : 0);
                                        settingsMenu.setMenuEntry(0, -1, "Simpen Kunci", (byte)1, loadOption(1) == 1 ? "ON" : "OFF", -1);
                                    } else
                                    {
                                        // Other checkboxes map by label: MSN to option 4, Yahoo!
                                        // to 5, AIM to 7 and anything else to 6, which also sets
                                        // hideStatus.
                                        int optionId = label.equals("MSN") ? 4 : label.equals("Yahoo!") ? 5 : label.equals("AIM") ? 7 : 6;
                                        storeOption(optionId, panel.isChecked(i) ? 1 : 0);
                                        if(optionId == 6)
                                            hideStatus = panel.isChecked(i);
                                    }
                                }
                            }

                            if(valid)
                            {
                                switch(screenState)
                                {
                                // Form 4 keeps the username in smsText and the lookup choice in
                                // addAsContact for doneCmd, in case the group picker opens.
                                case 4:
                                    smsText = username;
                                    addAsContact = lookupNumber;
                                    if(showGroupPicker("Nambah Grup", menuState) > 1)
                                    {
                                        menuState = 8;
                                        repaint();
                                        break;
                                    }
                                    showAlert("Nambah Kontak", 0, "Di proses sek Mbul...");
                                    serverChat.addContact(null, null, username, null, null, null, groupPicker.getTag(0), lookupNumber);
                                    break;

                                case 5:
                                    showAlert("Mbenak'ke Kunci", 0, "Kuncimu Eleng-elengen...");
                                    serverChat.changePassword(password, newPassword);
                                    break;

                                case 9:
                                    showAlert("Benak'ke Detail", 0, "Di proses sek Mbul...");
                                    serverChat.updateContact(displayName, phone, username, msnName, yahooId, aimName, selectedContact.id, selectedContact.groupId);
                                    break;

                                case 11:
                                    showAlert("Gawe Medan", 0, "Di proses sek Mbul...");
                                    serverChat.sendTextRequest((short)705, roomName);
                                    break;

                                case 13:
                                    // Manual settings switch to TCP with the typed host and port
                                    // and test them with request 2.
                                    Main.connectionMode = Main.tcpMode;
                                    ConnectionSettings.host = server;
                                    ConnectionSettings.port = port;
                                    showAlert("Ping", 0, "Ngetes Koneksi...");
                                    serverChat.sendRequest((short)2);
                                    break;

                                case 14:
                                    showAlert("Lali Detail", 0, "Njaluk Berita...");
                                    serverChat.requestLostDetails(phone);
                                    break;

                                case 15:
                                    showAlert("Mlebu", 0, "Sugeng Rawuh..");
                                    serverChat.login(username, password);
                                    break;

                                case 17:
                                    showAlert("Telpon", 0, "Nompo Berita...");
                                    serverChat.requestCallback(source, destination, 1);
                                    break;

                                case 22:
                                    // imRecord is created as a packet 906 if the details were
                                    // never fetched; three fields per service (name, password, a
                                    // zero byte) are added and sent.
                                    if(imRecord == null)
                                        imRecord = new Packet((short)906);
                                    if(serviceId == 85)
                                    {
                                        showAlert("Seting MSN", menuState, "Di proses sek Mbul...");
                                        imRecord.addField(new PacketField(15, userName));
                                        imRecord.addField(new PacketField(16, password));
                                        imRecord.addField(new PacketField(17, (byte)0));
                                    } else
                                    if(serviceId == 86)
                                    {
                                        showAlert("Seting Yahoo!", menuState, "Di proses sek Mbul...");
                                        imRecord.addField(new PacketField(18, userName));
                                        imRecord.addField(new PacketField(19, password));
                                        imRecord.addField(new PacketField(20, (byte)0));
                                    } else
                                    if(serviceId == 87)
                                    {
                                        showAlert("Seting AIM", menuState, "Di proses sek Mbul...");
                                        imRecord.addField(new PacketField(21, userName));
                                        imRecord.addField(new PacketField(22, password));
                                        imRecord.addField(new PacketField(23, (byte)0));
                                    }
                                    serverChat.sendImSettings();
                                    break;

                                case 23:
                                    showAlert("Ngajak Konco", 0, "Di proses sek Mbul...");
                                    serverChat.inviteFriend(phone, userName);
                                    break;

                                case 27:
                                    showAlert("Vocer/opo Kartu", 0, "Di proses sek Mbul...");
                                    serverChat.recharge(5, null, null, null, null, null, null, voucherNumber);
                                    break;

                                case 29:
                                {
                                    // cents comes from the highlighted row, which must be one of
                                    // the three "Isi AUD$" rows: "Isi AUD$20" gives "2000".
                                    String cents = "";
                                    if(panel.getLabel(panel.selectedIndex).equals("Isi AUD$10"))
                                        cents = "1000";
                                    else
                                    if(panel.getLabel(panel.selectedIndex).equals("Isi AUD$20"))
                                        cents = "2000";
                                    else
                                    if(panel.getLabel(panel.selectedIndex).equals("Isi AUD$50"))
                                        cents = "5000";
                                    // First pass: inputMode 45 and a Confirm question showing the
                                    // amount, here 2000 / 100 = 20. Next on it replays next, and
                                    // this time mode 45 sends the recharge. Back from the Confirm
                                    // resets inputMode, so a later submit asks again.
                                    if(inputMode == 45)
                                    {
                                        showAlert("Isi", 0, "Di proses sek Mbul...");
                                        serverChat.recharge(3, cardNumber, expiry, cents, cvn, displayName, null, null);
                                        break;
                                    }
                                    inputMode = 45;
                                    questionDialog = new MenuScreen(this, 22, "Confirm", 0);
                                    questionDialog.setMessage((new StringBuffer("You are about to recharge AUD$")).append(Integer.parseInt(cents) / 100).append(" through credit card.").toString());
                                    menuState = 22;
                                    break;
                                }

                                case 30:
                                    showAlert("Pendaftaran", 0, "Njaluk Daftar...");
                                    serverChat.register(userName, password, phone);
                                    break;

                                case 34:
                                    mainMenu = null;
                                    roomSearch = roomName;
                                    showAlert("Golek Medan perang", 0, "Nompo Berita...");
                                    serverChat.requestRooms(roomName, -1, null);
                                    break;

                                case 38:
                                    // The first pass sends stage 1 of the transfer with the amount
                                    // in cents (5 becomes 500) and sets inputMode 46; a replay
                                    // from a popup with mode 46 then sends stage 2.
                                    if(inputMode == 46)
                                    {
                                        showAlert("Kirim Duit", 0, "Sek jek Ngirim..");
                                        serverChat.transferCredit(userName, Integer.parseInt(amount) * 100, 2);
                                        break;
                                    }
                                    inputMode = 46;
                                    showAlert("Kirim Duit", 0, "Enteni Sek Mbul...");
                                    serverChat.transferCredit(userName, Integer.parseInt(amount) * 100, 1);
                                    break;

                                case 40:
                                    showAlert("Kirim Kode", 0, "Di proses sek Mbul...");
                                    serverChat.sendTextRequest((short)205, phone);
                                    break;
                                }
                            } else
                            {
                                // Shows the collected messages in alertDialog (menuState 21); its
                                // return state 0 closes it on back.
                                menuState = 21;
                            }
                        } else
                        {
                            // The "Kirim Duit" row asks for help topic 16.
                            showAlert("Isi", 0, "Sabar Mbul....");
                            serverChat.requestHelp(16);
                        }
                    }
                    repaint();
                    return;

                case 8:
                    // Accept: both flags start true and are cleared by an unchecked "Nambah neng
                    // Kontak" or "Golek Nomer" box; with several groups the picker decides the
                    // group and doneCmd sends.
                    if(infoPanel.getLabel(infoPanel.selectedIndex).equals("Huk-uh"))
                    {
                        addAsContact = true;
                        findNumber = true;
                        for(int i = 0; i < infoPanel.itemCount(); i++)
                        {
                            if(infoPanel.getItemType(i) == 6)
                            {
                                if(infoPanel.getValue(i).equals("Nambah neng Kontak"))
                                {
                                    if(!infoPanel.isChecked(i))
                                        addAsContact = false;
                                } else
                                if(infoPanel.getValue(i).equals("Golek Nomer") && !infoPanel.isChecked(i))
                                {
                                    findNumber = false;
                                }
                            }
                        }

                        if(showGroupPicker("Nambah Grup", menuState) > 1)
                        {
                            menuState = 8;
                            display.setCurrent(this);
                            repaint();
                            return;
                        }
                        showAlert("Nompo Kontak", 0, "Di proses sek Mbul...");
                        serverChat.acceptContact(pendingContacts.firstElement().toString(), addAsContact, findNumber, groupPicker.getTag(0));
                        return;
                    }
                    if(infoPanel.getLabel(infoPanel.selectedIndex).equals("Tolak"))
                    {
                        showAlert("Njaluk Kontak", 0, "Di proses sek Mbul...");
                        // Reject: request 414 with the first queued request.
                        serverChat.sendTextRequest((short)414, pendingContacts.firstElement().toString());
                        return;
                    }
                    break;

                case 20:
                    // "Isi" opens the top-up form 25; any other row opens the transfer form 38.
                    screenState = panel.getLabel(panel.selectedIndex).equals("Isi") ? 25 : 38;
                    repaint();
                    return;

                case 42:
                    // "Manual" opens form 13; "HTTP" sets and stores the HTTP mode; any other row
                    // sets TCP without storing it. Each then pings with request 2.
                    if(panel.getLabel(panel.selectedIndex).equals("Manual"))
                    {
                        screenState = 13;
                        repaint();
                        return;
                    }
                    if(panel.getLabel(panel.selectedIndex).equals("HTTP"))
                    {
                        Main.connectionMode = Main.httpMode;
                        storeOption(10, Main.connectionMode);
                    } else
                    {
                        Main.connectionMode = Main.tcpMode;
                    }
                    showAlert("Nyambung", 0, "Konek neng Server....");
                    serverChat.sendRequest((short)2);
                    return;

                case 43:
                    // The welcome screen leads to login or registration; any other row just
                    // repaints.
                    if(panel.getLabel(panel.selectedIndex).equals("Mlebu"))
                        screenState = 15;
                    else
                    if(panel.getLabel(panel.selectedIndex).equals("Pendaftaran"))
                        screenState = 30;
                    repaint();
                    return;

                default:
                    return;
                }
            }
        }
    }

    /**
     * Opens a fresh text box with next and back and makes it current; curCommand becomes next so
     * FIRE submits. The removeCommand calls act on the new box and find nothing to remove.
     */
    private void showInput(String title, String text, int maxSize, int constraints)
    {
        inputBox = new TextBox(title, text, maxSize, constraints);
        inputBox.setCommandListener(this);
        inputBox.removeCommand(editCmd);
        inputBox.removeCommand(doneCmd);
        inputBox.removeCommand(sendCmd);
        inputBox.addCommand(nextCmd);
        inputBox.addCommand(backCmd);
        display.setCurrent(inputBox);
        curCommand = nextCmd;
    }

    /**
     * Maps key presses to game actions: UP and DOWN move in the open popup or scroll the screen,
     * LEFT and RIGHT switch tabs on the list and chat, FIRE runs the current command, and number
     * keys page the list. Cases that break repaint the whole screen at the end; cases that return
     * repaint what they changed themselves.
     */
    public final void keyPressed(int keyCode)
    {
        switch(getGameAction(keyCode))
        {
        case UP:
            if(menuState > 0)
            {
                getActiveMenu().moveUp();
                break;
            }
            switch(screenState)
            {
            case 1:
            case 12:
            case 18:
            case 26:
            case 35:
            case 36:
            case 37:
            case 39:
                infoPanel.scrollUp();
                repaint();
                return;

            case 6:
                // Repaints the content area only when the conversation actually scrolled.
                if(chatPanel.getConversation(chatPanel.selectedIndex).scrollUp())
                    repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                return;

            case 10:
                contactList.moveUp();
                repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                return;

            default:
                (screenState == 8 ? infoPanel : panel).selectPrevious();
                repaint();
                return;
            }

        case LEFT:
            // Tabs switch only on the list and chat and only with no popup open.
            if(menuState == 0 && (screenState == 10 || screenState == 6))
            {
                chatPanel.switchTab(1);
                break;
            }
            return;

        case RIGHT:
            if(menuState == 0 && (screenState == 10 || screenState == 6))
            {
                chatPanel.switchTab(2);
                break;
            }
            return;

        case DOWN:
            if(menuState > 0)
            {
                getActiveMenu().moveDown();
                break;
            }
            switch(screenState)
            {
            case 1:
            case 12:
            case 18:
            case 26:
            case 35:
            case 36:
            case 37:
            case 39:
                infoPanel.scrollDown();
                repaint();
                return;

            case 6:
                if(chatPanel.getConversation(chatPanel.selectedIndex).scrollDown())
                    repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                return;

            case 10:
                contactList.moveDown();
                repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                return;

            default:
                (screenState == 8 ? infoPanel : panel).selectNext();
                repaint();
                return;
            }

        case FIRE:
            if(screenState == 10 && menuState == 0)
            {
                if(ContactList.getEntry(ContactList.getSelectedIndex()).type == 3)
                {
                    menuState = 10;
                    guestMenu.resetSelection();
                } else
                if(ContactList.getEntry(ContactList.getSelectedIndex()).type == 1)
                {
                    menuState = 1;
                    contactMenu.resetSelection();
                } else
                if(ContactList.getEntry(ContactList.getSelectedIndex()).type == 0)
                {
                    menuState = 2;
                    groupMenu.resetSelection();
                }
                // Fire on the list opens the menu and picks its first entry.
                commandAction(menuCmd, this);
                // menuCmd has just reset the selection, so this picks entry 0: chat for a contact,
                // expand or collapse for a group, the room list for a guest entry. If entry 0 is
                // disabled, the menu stays open.
                commandAction(selectCmd, this);
                return;
            }
            // Elsewhere FIRE acts like the command last chosen by paint, showInput or writeCmd;
            // nothing happens before one is set.
            if(curCommand != null)
                commandAction(curCommand, this);
            return;

        default:
            // Keys 3 and 9 page up and down, 1 and 7 jump to the top and bottom of the list.
            if(menuState == 0 && screenState == 10)
            {
                if(keyCode == KEY_NUM3)
                    contactList.pageUp();
                else
                if(keyCode == KEY_NUM9)
                    contactList.pageDown();
                else
                if(keyCode == KEY_NUM1)
                    contactList.jumpToTop();
                else
                if(keyCode == KEY_NUM7)
                    contactList.jumpToBottom();
                break;
            }
            return;
        }
        // Reached by the cases that break, after changing menu or list state.
        repaint();
    }

    /**
     * Maps menuState to the popup: 1, 2, 3, 8, 10, 20, 21, 22 and 23 have their own fields, 0
     * gives null, and every other value uses mainMenu, which is rebuilt for menus such as 7, 9, 24
     * to 27 and 29 to 35.
     */
    private MenuScreen getActiveMenu()
    {
        if(menuState == 0)
            return null;
        if(menuState == 3)
            return settingsMenu;
        if(menuState == 1)
            return contactMenu;
        if(menuState == 2)
            return groupMenu;
        if(menuState == 8)
            return groupPicker;
        if(menuState == 10)
            return guestMenu;
        if(menuState == 21)
            return alertDialog;
        if(menuState == 20)
            return confirmDialog;
        if(menuState == 22)
            return questionDialog;
        if(menuState == 23)
            return promptDialog;
        else
            return mainMenu;
    }

    /**
     * Draws a black upward arrow 4 rows tall with its tip at (i, j); each row starts one pixel
     * further left and is two pixels wider. Example: i 10 and j 5 draw spans 10-11, 9-12, 8-13 and
     * 7-14 on rows 5 to 8.
     */
    public static void drawArrowUp(Graphics graphics, int i, int j)
    {
        graphics.setColor(0, 0, 0);
        for(int k = 0; k < 4; k++)
        {
            graphics.drawLine(i, j, i + 1 + 2 * k, j);
            i--;
            j++;
        }

    }

    /**
     * The mirror image: the widest span first at (i, j), narrowing by two each row. Example: i 10
     * and j 5 draw 10-17, 11-16, 12-15 and 13-14.
     */
    public static void drawArrowDown(Graphics graphics, int i, int j)
    {
        graphics.setColor(0, 0, 0);
        for(int k = 3; k >= 0; k--)
        {
            graphics.drawLine(i, j, i + 1 + 2 * k, j);
            i++;
            j++;
        }

    }

    // Blinks the header while work is pending, otherwise sleeps until woken.
    public final void run()
    {
        do
            if(animating)
            {
                // Toggles blinkOn every 750 ms and repaints only the header strip above
                // contentTop.
                blinkOn = !blinkOn;
                repaint(0, 0, screenWidth, contentTop);
                try
                {
                    Thread.sleep(750L);
                }
                catch(Exception _ex) { }
            } else
            {
                synchronized(this)
                {
                    try
                    {
                        // Waits up to 30 seconds or until beginRedraw calls notify, then checks
                        // animating again.
                        wait(30000L);
                    }
                    catch(Exception _ex) { }
                }
            }
        while(true);
    }

    /**
     * Static and public; the constructor sets them once from the canvas size and font.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int contentTop;
    public static int contentHeight;
    /**
     * Queue of pending contact requests; paint shows element 0 on screen 8 and the accept and
     * reject actions use the first element.
     */
    public Vector pendingContacts = new Vector();
    private Main midlet;
    public ChatPanel chatPanel = null;
    private ContactList contactList = null;
    /**
     * The current form, rebuilt by paint whenever its kind differs from screenState.
     */
    public FormScreen panel = null;
    /**
     * Read-only page or contact request page, painted for the ids listed in paint.
     */
    public FormScreen infoPanel = null;
    /**
     * selectedGroup is the group chosen for deletion or rename; selectedContact the contact chosen
     * for chat, details, delete, move or SMS.
     */
    public Contact selectedGroup;
    public Contact selectedContact;
    /**
     * Packets for the top room menu: field 1 is the name and fields 4 and 3 are shown as "(4/3)".
     */
    public Vector recentRooms = new Vector();
    /**
     * busyCount and animating are changed only under this object's lock in beginRedraw and
     * endRedraw.
     */
    public int busyCount = 0;
    public boolean animating = false;
    /**
     * The IM service the menus and sign-in refer to: 85, 86 or 87; 1 until one is chosen.
     */
    public int serviceId = 1;
    public static String ownNumber;
    public static boolean activated;
    public static boolean msnChatEnabled = false;
    public static boolean yahooChatEnabled = false;
    public static boolean aimChatEnabled = false;
    public static boolean msnSaved = false;
    public static boolean yahooSaved = false;
    public static boolean aimSaved = false;
    public static boolean hideStatus = false;
    /**
     * pendingAlert is shown by stage 2 of selectService; pendingNews by paint.
     */
    public static String pendingAlert = null;
    public static String pendingNews = null;
    public static String infoText = null;
    public static String currency = null;
    /**
     * Page number sent with next- and previous-page room requests; reset to 1 whenever the room
     * list reopens.
     */
    public int roomPage = 1;
    private String roomSearch;
    /**
     * 0 setup form from the sign-in checks, 1 chain running, 2 editing IM details, 3 removing
     * them, 4 chain finished.
     */
    public int connectStage = 0;
    private Thread blinkThread;
    /**
     * Icons keyed by Integer index 0..40, filled by the constructor and getIcon.
     */
    public static Hashtable imageCache = new Hashtable();
    public boolean blinkOn = false;
    /**
     * 0 means no popup; any other value selects one through getActiveMenu.
     */
    public int menuState = 0;
    /**
     * Static, so it survives across screens; the next and back handlers read it to finish the flow
     * a text box or dialog started.
     */
    public static int inputMode = 0;
    private TextBox inputBox;
    public Display display;
    /**
     * Inset of the white box inside the list and chat frame.
     */
    public static int margin = 2;
    /**
     * Reused for several flows: the SMS body, the number of a new phone contact, or the username
     * for form 4.
     */
    public static String smsText = "";
    public static String phoneNumber = "";
    /**
     * Reused: the lookup choice for adding a contact, and a flag telling the activation screen
     * whether it was opened from the sign-in checks (false) or from an action (true).
     */
    private static boolean addAsContact = false;
    private static boolean findNumber = false;
    /**
     * 10 is the list, 6 a chat, and other values are forms and read-only pages.
     */
    public static int screenState;
    /**
     * The IM details packet, fetched with request 905 or created as 906 before sending changes.
     */
    public Packet imRecord = null;
    public static boolean connectionTypeChosen = false;
    private Command exitCmd;
    private Command menuCmd;
    private Command writeCmd;
    private Command backCmd;
    private Command selectCmd;
    private Command nextCmd;
    private Command sendCmd;
    private Command editCmd;
    private Command doneCmd;
    private Command leaveCmd;
    /**
     * The command FIRE triggers; set whenever softkeys or a text box are set up.
     */
    private Command curCommand;
    private Command clearBlockCmd;
    private Command blankCmd;
    private MenuScreen contactMenu;
    private MenuScreen groupMenu;
    private MenuScreen settingsMenu;
    private MenuScreen groupPicker;
    private MenuScreen guestMenu;
    /**
     * The question, shared, progress, alert and confirm popups, each replaced when a new one of
     * its kind is shown.
     */
    public MenuScreen questionDialog;
    public MenuScreen mainMenu;
    public MenuScreen promptDialog = null;
    public MenuScreen alertDialog = null;
    public MenuScreen confirmDialog = null;
    /**
     * Label of the amount field, matched during form validation like the fixed labels.
     */
    public static String amountLabel = "Jumlah (AUD$)";
    public static String balanceText;
    private ServerLink serverChat;
    /**
     * Created when the class loads, so it exists before the constructor sets its font.
     */
    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
    public int fontHeight = 0;

}
