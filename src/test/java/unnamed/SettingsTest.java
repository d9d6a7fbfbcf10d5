/*
 * Checks the settings menu against values stored before start: a saved sign-in shows Simpen Kunci
 * ON, and a "Musik" record holding "2" shows OFF. Choosing an item flips both its label and its
 * stored option. The about screen opens from the menu and closes back to it (menuState 3).
 */
package unnamed;

import chatserver.ChatServer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 21: settings: save password, music, the connection label, about. */
public class SettingsTest {
    @Test
    public void theTogglesKeepTheirStoredValuesAndAboutOpensAndCloses() throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = new Phone().stored(server, 1).signIn("ayu", "pw-ayu").seed("Musik", "2".getBytes()).start().enter();

        phone.soft("Menu").choose("Setingan");
        Phone.check("the stored values", phone.shows().contains("Simpen Kunci\nON\nMusik\nOFF\nBlok Musuh\nCurrent Conn.\nTCP\n"));
        phone.choose("Simpen Kunci").choose("Musik");
        Phone.check("the toggled values", phone.shows().contains("Simpen Kunci\nOFF\nMusik\nON\n"));
        // After one toggle each, option 1 (password) holds 0 and option 2 (music) holds 1. A
        // second music toggle stores 2, the seeded value that shows OFF, so for music 1 means ON
        // and 2 means OFF.
        assertEquals(0, ChatCanvas.loadOption(1));
        assertEquals(1, ChatCanvas.loadOption(2));
        phone.choose("Musik");
        assertEquals(2, ChatCanvas.loadOption(2));

        phone.choose("Seng Baurekso").awaitScreen(1);
        Phone.check("the version", MoneyTest.text(phone.canvas.infoPanel).contains("Ver: 1.0"));
        phone.soft("Metu").await("the settings menu", () -> phone.canvas.menuState == 3);
    }
}
