package unnamed;

import chatserver.ChatServer;
import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 21: settings: save password, music, the connection label, about. */
public class SettingsTest {
    /** The text shown at the right of a menu entry ("ON", "TCP"). */
    private static String extra(MenuScreen menu, int i) throws Exception {
        Field entries = MenuScreen.class.getDeclaredField("entries");
        entries.setAccessible(true);
        Object entry = ((Vector<?>) entries.get(menu)).elementAt(i);
        Field extra = entry.getClass().getDeclaredField("extra");
        extra.setAccessible(true);
        return (String) extra.get(entry);
    }

    @Test
    public void theTogglesKeepTheirStoredValuesAndAboutOpensAndCloses() throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = new Phone().stored(server, 1).signIn("ayu", "pw-ayu").seed("Musik", "2".getBytes()).start().enter();

        phone.soft("Menu").choose("Setingan");
        MenuScreen menu = phone.menu();
        assertEquals("ON OFF TCP", extra(menu, 0) + " " + extra(menu, 1) + " " + extra(menu, 3));
        phone.choose("Simpen Kunci").choose("Musik");
        assertEquals("OFF ON", extra(menu, 0) + " " + extra(menu, 1));
        assertEquals(0, ChatCanvas.loadOption(1));
        assertEquals(1, ChatCanvas.loadOption(2));
        phone.choose("Musik");
        assertEquals(2, ChatCanvas.loadOption(2));

        phone.choose("Seng Baurekso").awaitScreen(1);
        Phone.check("the version", MoneyTest.text(phone.canvas.chatPanel).contains("Ver: 1.0"));
        phone.soft("Metu").await("the settings menu", () -> phone.canvas.menuState == 3);
    }
}
