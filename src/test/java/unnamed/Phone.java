/*
 * Runs the MIDlet Main inside MicroEmulator's headless emulator and works it as a user would. A
 * test builds a Phone and queues records with seed, stored and signIn. It then calls start, which
 * writes them to an in-memory record store before the MIDlet begins and waits for the ChatCanvas.
 * Input goes through key, soft, type, press, fill and choose, each run on the emulator's event
 * thread by serially and followed by a refresh, because painting sets the soft keys. await and its
 * variants poll static ChatCanvas state and the canvas for up to 15 seconds, and fail naming the
 * screen, menu and dialog reached.
 */
package unnamed;

import chatserver.ChatServer;
import com.projectgoth.Roshan.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: runs the real MIDlet headless in MicroEmulator with a fresh in-memory store, and
 * works it as a user does, with keys and soft keys. One MIDlet per JVM (surefire forks per class).
 */
public final class Phone {
    /**
     * Set by start; the input helpers and waits read the canvas through it.
     */
    public ChatCanvas canvas;
    /**
     * Pairs of store name and record bytes, written in order by start, so two seeds for one store
     * become two records.
     */
    private final List<Object[]> seeds = new ArrayList<Object[]>();

    /** A free loopback port for the server's stand-in. */
    public static int freePort() throws Exception {
        // Port 0 lets the system pick a free port, which is read and released so the ChatServer
        // can bind it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** A stand-in on a free port with signed-up users (name, password, phone, activated). */
    public static ChatServer server(String... users) throws Exception {
        ChatServer server = new ChatServer(freePort());
        for (String user : users) {
            // Every account gets the password "pw-" plus its name and the phone "0800" plus the
            // name's length, so "cici" gets "08004".
            server.addAccount(user, "pw-" + user, "0800" + user.length(), true);
        }
        return server;
    }

    /** A record stored before the start, as the MIDlet would have stored it. */
    public Phone seed(String store, byte[] record) {
        seeds.add(new Object[] {store, record});
        return this;
    }

    /** The stored server, port and transport (1 TCP, 2 HTTP) of an earlier run. */
    public Phone stored(ChatServer server, int mode) {
        // The port and the transport mode are stored as decimal text.
        seed("Server", "127.0.0.1".getBytes());
        seed("Port", String.valueOf(server.port()).getBytes());
        return seed("TCP", String.valueOf(mode).getBytes());
    }

    /** The sign-in record that ServerLink keeps. */
    public Phone signIn(String user, String password) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record holds two writeUTF strings, user then password, each preceded by its two-byte
        // length.
        out.writeUTF(user);
        out.writeUTF(password);
        return seed("SignIn", bytes.toByteArray());
    }

    public Phone start() throws Exception {
        Headless headless = new Headless();
        // Headless keeps its emulator in a private field, which is read by reflection so the
        // parameters and record store can be set up before the MIDlet starts.
        Common emulator = (Common) field(Headless.class, "emulator").get(headless);
        List<String> args = new ArrayList<String>();
        // "--rms memory" keeps records in memory, so each run sees only the records seeded here.
        args.add("--rms");
        args.add("memory");
        args.add("--appclassloader");
        args.add("system");
        args.add(Main.class.getName());
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        for (Object[] seed : seeds) {
            // The store is created if it is missing, and each seed adds one record.
            RecordStore store = emulator.getRecordStoreManager().openRecordStore((String) seed[0], true);
            store.addRecord((byte[]) seed[1], 0, ((byte[]) seed[1]).length);
            store.closeRecordStore();
        }
        // a later MIDlet in this JVM starts from its own store, as a fresh class load does
        Main.connectionMode = ChatCanvas.loadOption(10);
        ConnectionSettings.host = ChatCanvas.loadSetting(1);
        ConnectionSettings.port = ChatCanvas.loadSetting(2);
        // quit then shows the emulator's launcher instead of ending the test's JVM
        field(Common.class, "exitOnMIDletDestroy").set(emulator, false);
        emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms, for up to 15 seconds, until the ChatCanvas is the current
        // displayable.
        while (!(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof ChatCanvas)) {
            check("the MIDlet shows its canvas", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        canvas = (ChatCanvas) display().getCurrent();
        // One paint before any input, so the canvas has its soft keys.
        refresh();
        return this;
    }

    /** The phone signed in over TCP as a user of Phone.server, on the contact list. */
    public static Phone signedIn(ChatServer server, String user) throws Exception {
        // Seeds TCP mode, the server's port and a sign-in with the password that Phone.server
        // gives, then signs in from screen 15.
        return new Phone().stored(server, 1).signIn(user, "pw-" + user).start().enter();
    }

    /** Signs in from screen 15 (user name and password filled in) and waits for the list. */
    public Phone enter() {
        press("Mlebu");
        // Screen 10 with menu state 0 means the list with nothing on top of it.
        return await("the contact list", () -> ChatCanvas.screenState == 10 && canvas.menuState == 0);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // null once the MIDlet has ended
    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public boolean ended() {
        // Also true when no MIDlet is current.
        return !(MIDletBridge.getCurrentMIDlet() instanceof Main);
    }

    /** Has the emulator paint the canvas, as after each event: paint sets the soft keys. */
    public void refresh() {
        // Paints only while the canvas is current; a text box or an empty display is left alone.
        if (display() != null && display().getCurrent() == canvas) {
            canvas.repaint();
            // a paint that never comes (the MIDlet just ended) must not hang the test
            Thread paint = new Thread(canvas::serviceRepaints);
            paint.setDaemon(true);
            paint.start();
            try {
                paint.join(2000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A game key (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    public Phone key(int gameAction) {
        // getKeyCode maps the game action to this device's key code.
        return keyCode(canvas.getKeyCode(gameAction));
    }

    public Phone keyCode(int keyCode) {
        // keyPressed runs on the event thread, and the repaint after it updates the soft keys for
        // the state reached.
        serially(() -> canvas.keyPressed(keyCode));
        refresh();
        return this;
    }

    /** Presses the soft key with this label on what is shown (the canvas or a text box). */
    public Phone soft(String label) {
        return command(label, -1);
    }

    /** Types into the text box that is shown and confirms it (its OK soft key). */
    public Phone type(String text) {
        await("a text box", () -> display().getCurrent() instanceof TextBox);
        final TextBox box = (TextBox) display().getCurrent();
        // The box must be current before setString. The OK-type command then confirms it, and the
        // wait for another displayable lets its handler finish.
        box.setString(text);
        command(null, Command.OK);
        return await("the text box to close", () -> display().getCurrent() != box);
    }

    private Phone command(String label, int type) {
        // The display can briefly show nothing between screens.
        await("the screen to settle", () -> display().getCurrent() != null);
        refresh();
        boolean[] found = {false};
        serially(() -> {
            Displayable current = display().getCurrent();
            try {
                Method commands = Displayable.class.getDeclaredMethod("getCommands");
                commands.setAccessible(true);
                for (Object item : (Vector<?>) commands.invoke(current)) {
                    Command command = (Command) item;
                    // A command matches by label or by type, and only the first match is fired.
                    // soft passes -1, which is not one of the MIDP command types, so it matches by
                    // label alone.
                    if (!found[0] && (command.getLabel().equals(label) || command.getCommandType() == type)) {
                        found[0] = true;
                        display().commandAction(command, current);
                    }
                }
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(ex);
            }
        });
        // The failure names the label together with the screen and menu state.
        check("a soft key " + label + " on screen " + ChatCanvas.screenState + " / menu " + canvas.menuState, found[0]);
        refresh();
        return this;
    }

    /** Runs a user's action on the emulator's event thread, between paints, as the device does. */
    private static void serially(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = {null};
        // callSerially queues the action behind pending events and paints. The wait lasts at most
        // 15 seconds, and anything thrown inside is kept and rethrown on the test thread as an
        // AssertionError.
        display().getDisplay().callSerially(() -> {
            try {
                action.run();
            } catch (Throwable ex) {
                failure[0] = ex;
            }
            done.countDown();
        });
        try {
            check("the action ran", done.await(15, TimeUnit.SECONDS));
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Moves the form's focus to the row with this label (or option key) and presses FIRE. */
    public Phone press(String label) {
        // Screen 8 shows its rows in infoPanel; every other screen uses panel.
        FormScreen form = ChatCanvas.screenState == 8 ? canvas.infoPanel : canvas.panel;
        // Up to itemCount presses of DOWN, then as many of UP, so a row is found wherever focus
        // starts, even if focus stops at the ends. With 3 items, tries 0 to 2 go down and 3 to 5
        // go up.
        for (int tries = 0; tries < 2 * form.itemCount(); tries++) {
            int at = form.selectedIndex;
            // Rows of item type 6 also match on their value, so an option can be named by its key.
            if (label.equals(form.getLabel(at)) || (form.getItemType(at) == 6 && label.equals(form.getValue(at)))) {
                return key(Canvas.FIRE);
            }
            key(tries < form.itemCount() ? Canvas.DOWN : Canvas.UP);
        }
        throw new AssertionError("no row " + label + " on form " + form.kind);
    }

    /** Fills the input with this label: FIRE opens its text box, then the text is typed. */
    public Phone fill(String label, String text) {
        return press(label).type(text);
    }

    /** Picks the entry with this text in the menu on top, moving as a user does. */
    public Phone choose(String text) {
        MenuScreen menu = menu();
        // The menu is read once, and DOWN is the only move made between at most size + 1 checks.
        for (int tries = 0; tries <= menu.size(); tries++) {
            if (text.equals(menu.getText(menu.selectedIndex))) {
                return key(Canvas.FIRE);
            }
            key(Canvas.DOWN);
        }
        throw new AssertionError("no entry " + text + " in menu " + menu.title);
    }

    /** The menu or dialog on top, as the canvas finds it. */
    public MenuScreen menu() {
        try {
            // getActiveMenu is private to ChatCanvas, so it is called by reflection; any failure,
            // including a missing method, becomes an AssertionError.
            Method active = ChatCanvas.class.getDeclaredMethod("getActiveMenu");
            active.setAccessible(true);
            return (MenuScreen) active.invoke(canvas);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** What the canvas shows: the texts that one paint draws, each on a line of its own. */
    public String shows() {
        StringBuilder text = new StringBuilder();
        // A Graphics that records each drawString text on its own line and keeps the last font
        // set, so getFont returns it; every other drawing call does nothing.
        Graphics screen = new Graphics() {
            private Font font = Font.getDefaultFont();

            public void setFont(Font font) {
                this.font = font;
            }

            public Font getFont() {
                return font;
            }

            public void drawString(String string, int x, int y, int anchor) {
                text.append(string).append('\n');
            }

            // shapes, colours and images are not read
            public void setColor(int rgb) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }
        };
        // The paint runs on the event thread, like the emulator's own paints.
        serially(() -> canvas.paint(screen));
        return text.toString();
    }

    /** The text of the dialog on top. */
    public String message() {
        MenuScreen menu = menu();
        // Null when neither a menu nor a dialog is on top.
        return menu == null ? null : menu.message;
    }

    public Phone await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // A repaint comes before each check and after a pass, so the soft keys match the state
            // found.
            refresh();
            if (condition.getAsBoolean()) {
                refresh();
                return this;
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException ex) {
                // An interrupt ends the wait early and goes straight to the failure.
                break;
            }
        }
        fail("waited for " + what + ": screen " + ChatCanvas.screenState + ", menu " + canvas.menuState + ", dialog " + message());
        return this;
    }

    public Phone awaitScreen(int state) {
        // Menu state must also be 0, so a screen with a menu or dialog still open does not count.
        return await("screen " + state, () -> ChatCanvas.screenState == state && canvas.menuState == 0);
    }

    public Phone awaitDialog(String text) {
        // Matches any dialog whose text contains the given part.
        return await("a dialog with " + text, () -> message() != null && message().contains(text));
    }

    public static void check(String what, boolean condition) {
        assertTrue(what, condition);
    }
}
