/*
 * Starts the app twice. With nothing stored, it opens the connection choice (screen 42), whose
 * buttons (items of type 5) are TCP, HTTP and Manual. With a saved sign-in, it opens the sign-in
 * form (15) with the name and password filled in.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 1: the start screen, first run and with a saved sign-in. */
public class StartTest {
    @Test
    public void firstRunOpensTheConnectionChoiceThenASavedSignInOpensSignIn() throws Exception {
        Phone phone = new Phone().start();
        assertEquals(42, ChatCanvas.screenState);
        String buttons = "";
        for (int i = 0; i < phone.canvas.panel.itemCount(); i++) {
            if (phone.canvas.panel.getItemType(i) == 5) {
                buttons += phone.canvas.panel.getLabel(i) + " ";
            }
        }
        // Each label is appended with a space after it, hence the trailing space.
        assertEquals("TCP HTTP Manual ", buttons);
        phone.press("Manual").awaitScreen(13);

        phone = new Phone().signIn("ayu", "rahasia").start();
        assertEquals(15, ChatCanvas.screenState);
        assertEquals("ayu", phone.canvas.panel.getValue(1));
        assertEquals("rahasia", phone.canvas.panel.getValue(4));
    }
}
