/*
 * Works the group menu of a phone whose only group is "Friends". First, removing the last group
 * must bring up a dialog. A group is then added and renamed, and is removed after a contact lands
 * in "Friends". Each step is checked on the rows that ContactListTest.rows reads, and the rename
 * also on field 2 of the type 410 packet.
 */
package unnamed;

import chatserver.ChatServer;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 9: groups added, renamed and removed; the dialogs for the last group and a group in use. */
public class GroupsTest {
    @Test
    public void groupAddedRenamedAndRemovedWhileTheLastAndAFullGroupStay() throws Exception {
        ChatServer server = Phone.server("ayu");
        Phone phone = Phone.signedIn(server, "ayu");

        // DOWN moves focus off the first row before the menu opens; with one group left, removal
        // is refused with the dialog shown.
        phone.key(Canvas.DOWN).soft("Menu").choose("Mbusek Grup").awaitDialog("Kowe Kudu Duwe Grup");
        phone.soft("Mbalik").choose("Nambah Grup").type("Sekolah");
        phone.await("the new group", () -> ContactListTest.rows().equals("Friends Sekolah "));
        phone.soft("Menu").choose("Ganti Jeneng Grup").type("Kampus");
        phone.await("the new name", () -> ContactListTest.rows().equals("Friends Kampus "));
        assertEquals("Kampus", server.lastReceived(410).getString(2));

        phone.soft("Menu").choose("Nambah Kontak").press("MSN").type("dedi@msn").awaitScreen(10);
        // dedi@msn went into "Friends", and a group holding a contact cannot be removed either.
        ContactListTest.select(phone, "Friends").soft("Menu").choose("Mbusek Grup").awaitDialog("Grup kudu kosong");
        // Two "Mbalik" presses close the dialog and the menu before Kampus is selected.
        ContactListTest.select(phone.soft("Mbalik").soft("Mbalik"), "Kampus").soft("Menu").choose("Mbusek Grup").awaitDialog("Kampus");
        // Kampus is empty, so its dialog asks for confirmation, and "Terus" removes it.
        phone.soft("Terus").await("Kampus gone", () -> ContactListTest.rows().equals("Friends dedi@msn "));
    }
}
